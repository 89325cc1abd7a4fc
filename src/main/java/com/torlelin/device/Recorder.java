/*
 * Records device screen frames into an mp4, then converts it to ogg. start registers this recorder
 * as a frame listener and starts a VideoEncodeThread. onFrame copies the current gesture state
 * into each frame and queues it for encoding. stop marks the recording stopped, waits on
 * resumeTarget for the encoder, unregisters the listener and transcodes the file. setMessage and
 * waitForAction exchange gesture messages under this object's monitor.
 */
package com.torlelin.device;

import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.Frame2;
import com.torlelin.device.screen.FrameListener;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.utils.ResumeTarget;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ThreadWaits;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Creates a video using the device screen frames and the input of the user on the device
 */
public class Recorder implements FrameListener {
    static Logger _log = Logger.getLogger(Recorder.class);
    /**
     * Both flags start true, so a new Recorder counts as stopped and aborted until start clears
     * them.
     */
    private AtomicBoolean aborted, stopped;
    private Long maxVideoSize;
    private File videoFile;
    /**
     * A weak reference does not keep the device alive, so every get may return null.
     */
    private WeakReference<Device> deviceRef;
    private VideoEncodeThread encodeThread;
    /**
     * Passed into each captured frame; start resets it to 1000.
     */
    private long timeOffset;
    private final GestureState gestureState;
    private final ResumeTarget resumeTarget;
    /**
     * Volatile because pause writes it without the lock while onFrame reads it under the lock.
     */
    private volatile long pausedUntil = 0;

    public void setDevice(Device d) {
        this.deviceRef = new WeakReference<>(d);
    }

    public WeakReference<Device> getDeviceRef() {
        return this.deviceRef;
    }

    public Recorder(Device device) {
        aborted = new AtomicBoolean(true);
        stopped = new AtomicBoolean(true);
        this.gestureState = new GestureState();
        this.resumeTarget = new ResumeTarget();
        this.deviceRef = new WeakReference<>(device);
    }

    /**
     * Stamping startTime is what waitForAction watches; notifyAll wakes any thread waiting there.
     */
    public synchronized void setMessage(String message) {
        this.getGestureState().message = message;
        this.getGestureState().startTime = System.currentTimeMillis();
        this.notifyAll();
    }

    /**
     * Waits up to timeout ms for the next action message; null when none came.
     */
    public synchronized String waitForAction(long timeout) {
        // A new message is detected only by a change of startTime since entry, not by the message
        // text.
        long since = this.gestureState.startTime;
        long deadline = System.currentTimeMillis() + timeout;
        try {
            while (this.gestureState.startTime == since && System.currentTimeMillis() < deadline) {
                // Math.max keeps the argument at 1 or more, since wait(0) would wait without any
                // time limit.
                this.wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and falls through, returning null unless a message had
            // already arrived.
            Thread.currentThread().interrupt();
        }
        return this.gestureState.startTime == since ? null : this.gestureState.message;
    }

    /**
     * Drops the device's frames for the next timeout ms.
     */
    public void pause(long timeout) {
        // Each call replaces the earlier deadline, so a shorter pause can end a longer one early.
        this.pausedUntil = System.currentTimeMillis() + timeout;
    }

    /**
     * Writes the device's current screen to the file as PNG; false when there is no screen.
     */
    public boolean captureScreen(File file) {
        Device device = this.deviceRef.get();
        Frame2 screen = device == null ? null : device.getScreen(true);
        if (screen == null || screen.getImage() == null) {
            return false;
        }
        try {
            // ImageIO.write returns false when no PNG writer is available, and that is passed back
            // to the caller.
            return ImageIO.write(screen.getImage(), "png", file);
        } catch (IOException e) {
            _log.error("Failed to save the screen to " + file, e);
            return false;
        }
    }

    public boolean start(File file) {
        // Only one recording at a time is allowed per recorder.
        if (!this.isStopped()) {
            throw new IllegalStateException("Video is already being recorded");
        } else {
            this.setProperties();
            // Gesture state and offset are reset before the listener is registered, so no frame
            // carries values from an earlier recording.
            this.setTimeOffset(1000L);
            this.gestureState.clear();
            Device device = this.deviceRef.get();
            if (device == null) {
                throw new InternalException(null, "Device is null", InternalException.INTERNAL_ERROR);
            } else {
                try
                {
                    if (file == null)
                    {
                        // Without a target file, a temporary .mp4 file is created through
                        // TempFileManager.
                        this.videoFile = TempFileManager.getInstance().createTempFile2("video", ".mp4", null, true);
                    }
                    else
                    {
                        // The suffix is appended rather than replaced: "clip" becomes "clip.mp4",
                        // and "clip.avi" becomes "clip.avi.mp4".
                        if (!file.getName().endsWith(".mp4"))
                        {
                            file = new File(file.getAbsolutePath() + ".mp4");
                        }
                        this.videoFile = file;
                        // createNewFile returns false when the file exists; the existing file is
                        // kept and only a debug message is logged.
                        if ( !this.videoFile.createNewFile()){
                            _log.debug("Overriding file: "+this.videoFile);
                        }
                    }
                    // Flags are cleared before registering, so the first delivered frames already
                    // pass the checks in onFrame.
                    this.setStopped(false);
                    this.aborted.set(false);
                    ScreenListenerRegistry.INSTANCE.addListener(device, "VideoBuilder of " + device, this);
                    this.encodeThread = new VideoEncodeThread(this, this.videoFile, this.resumeTarget);
                    this.encodeThread.start();
                    return true;
                } catch (IOException e) {
                    _log.error("An error occurred while starting recording", e);
                    return false;
                }
            }
        }
    }

    public boolean isStopped() {
        return this.stopped.get();
    }

    private void setStopped(boolean stop) {
        this.stopped.set(stop);
    }

    /**
     * A missing setting is filled with 100000000 bytes and written back to the configuration. A
     * non-numeric value throws NumberFormatException out of start.
     */
    private void setProperties() {
        String sMaxVideoFile = AppConfiguration.getInstance().getProperty("VideoBuilder.videoMaxSize");
        if (sMaxVideoFile == null) {
            this.maxVideoSize = 100000000L;
            AppConfiguration.getInstance().setProperty("VideoBuilder.videoMaxSize", this.maxVideoSize.toString());
        } else {
            this.maxVideoSize = Long.parseLong(sMaxVideoFile);
        }
    }

    @Override
    public synchronized void onFrame(DeviceFrame frame) {
        if (this.videoFile != null) {
            long fileSize = this.videoFile.length();
            // The size check runs on every frame, even after stopping; once the file passes the
            // limit, the recording is stopped and then marked aborted.
            if (fileSize > this.maxVideoSize) {
                _log.info("Recording is aborted as the video file size " + fileSize + " has exceeded " + this.maxVideoSize);
                this.stop();
                this.abort();
                return;
            }
        }

        // Frames are dropped when they have no image, when recording is stopped or aborted, or
        // during a pause window.
        if (frame.getImage() != null && !this.isStopped() && !this.isAborted() && System.currentTimeMillis() >= this.pausedUntil) {
            // A copy is taken so that a later setMessage cannot change frames already queued.
            GestureState gestureState = this.gestureState.copy();
            CapturedFrame capturedFrame = new CapturedFrame(new CachedImage(frame.getImage()), frame.getTimestamp(), gestureState, this.timeOffset);
            if (this.encodeThread != null) {
                this.encodeThread.enqueue(capturedFrame);
            }

        }
    }

    public synchronized void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * aborted is set before stopping, so the encode thread, through isFinished, drops frames that
     * are still queued.
     */
    public void abort() {
        this.aborted.set(true);
        this.stop();
    }

    /**
     * An aborted recording is finished: the encode thread drops the frames still queued.
     */
    boolean isFinished() {
        return this.isAborted();
    }

    boolean isAborted() {
        return this.aborted.get();
    }

    public String stop() {
        return this.stop(5000L);
    }

    public String stop(long timeout) {
        // A second stop returns the current path, which is the ogg path after a successful
        // conversion.
        if (this.isStopped()) {
            return this.videoFile == null ? null : this.videoFile.getAbsolutePath();
        } else if (this.videoFile == null) {
            return null;
        } else {
            // Frames keep being accepted during this two-second sleep, because stopped is still
            // false.
            ThreadWaits.sleep(2000L);
            this.setStopped(true);
            _log.info("Stopping Video Builder");
            synchronized(this.resumeTarget) {
                try {
                    // If the encode thread is not done after the timeout, the result is null even
                    // though a file was written.
                    this.resumeTarget.waitFor(timeout);
                    if (!this.encodeThread.isDone()) {
                        _log.error("EncodeThread is not done after timeout");
                        return null;
                    }
                } catch (InterruptedException e) {
                    _log.error("An error occurred while waiting for finishing recording", e);
                    return null;
                } finally {
                    // The listener is removed on every path through the wait, including a timeout
                    // and an interruption.
                    ScreenListenerRegistry.INSTANCE.removeListener(this.deviceRef.get(), "VideoBuilder of " + this.deviceRef.get());
                }
            }

            try {
                // Reads every packet of the mp4 into a writer for the same path plus ".ogg";
                // readPacket returns null while reading should continue. For example, /tmp/v.mp4
                // becomes /tmp/v.mp4.ogg.
                IMediaReader reader = ToolFactory.makeReader(videoFile.getAbsolutePath());
                reader.addListener(ToolFactory.makeWriter(videoFile.getAbsolutePath() + ".ogg", reader));
                while (reader.readPacket() == null) ;
                this.videoFile = new File(videoFile.getAbsolutePath() + ".ogg");
            } catch (Exception e) {
                // On failure the mp4 path is kept and returned instead of the ogg path.
                _log.error("Failed to convert to ogg");
            }
            return this.videoFile == null ? null : this.videoFile.getAbsolutePath();
        }
    }

    public GestureState getGestureState() {
        return this.gestureState;
    }

}
