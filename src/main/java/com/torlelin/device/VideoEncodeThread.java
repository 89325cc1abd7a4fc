/*
 * Encodes CapturedFrame images into an MPEG-4 video stream on a dedicated thread. Other threads
 * call enqueue, and run takes frames from the queue, draws touch, swipe and message annotations,
 * fits each image into a landscape canvas and encodes it with a timestamp relative to the first
 * frame. While the queue is empty, the last frame is repeated every 250 ms, so idle periods keep
 * their length in the video. When the loop ends, the writer is closed, done is set and
 * resumeTarget is resumed, in that order, so isDone turning true means the file has been closed.
 */
package com.torlelin.device;

import com.torlelin.imagecache.ImageAnnotator;
import com.torlelin.utils.ResumeTarget;
import com.torlelin.utils.ThreadWaits;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Responsible for encoding frames to the output file.
 */
class VideoEncodeThread extends Thread {
    private final IMediaWriter writer;
    /**
     * Unbounded queue filled by enqueue from other threads and drained only by run.
     */
    private BlockingQueue<CapturedFrame> frames = new LinkedBlockingQueue<CapturedFrame>();
    private final Recorder recorder;
    private final ResumeTarget resumeTarget;
    private AtomicBoolean done = new AtomicBoolean(false);

    public VideoEncodeThread(Recorder recorder, File outputVideoFile, ResumeTarget resumeTarget) {
        setName("EncodeThread");
        setPriority(Thread.MAX_PRIORITY);
        this.recorder = recorder;
        this.resumeTarget = resumeTarget;
        writer = ToolFactory.makeWriter(outputVideoFile.getAbsolutePath());
    }

    public void enqueue(CapturedFrame frame) {
        frames.add(frame);
    }

    @Override
    public void run() {
        Dimension screenBounds = null;
        long tStart = -1;
        int videoStreamIndex = 0;
        CapturedFrame lastFrame = null;
        long creationTimeForLastFrame = 0;

        // Leaves at once when the recorder is finished, even with frames queued; after a plain
        // stop it keeps going until the queue is empty.
        while (!recorder.isFinished() && (!recorder.isStopped() || !frames.isEmpty())) {
            try {
                CapturedFrame frame;
                if (frames.isEmpty()) {
                    frame = lastFrame;
                    if (frame != null) {
                        // The same frame object is re-stamped 250 ms after the last encoded one,
                        // e.g. a frame encoded at 1000 repeats at 1250, 1500 and so on.
                        frame.setCreationTime(creationTimeForLastFrame + 250L);
                    }

                    ThreadWaits.sleep(250L);
                } else {
                    // The queue was just seen non-empty, so poll normally returns at once; the
                    // frame is kept for repetition.
                    frame = frames.poll(250L, TimeUnit.MILLISECONDS);
                    lastFrame = frame;
                }

                if (frame != null && frame.getImage() != null) {
                    if (tStart < 0) {
                        // Starting 250 ms before the first frame puts that frame at 250 ms, e.g.
                        // creation time 10000 gives tStart 9750.
                        tStart = frame.getCreationTime() - 250L;
                    }

                    applyAnnotations(frame);

                    if (screenBounds == null) {
                        // the stream is added once, sized from the first annotated frame
                        if (frame.getImage().getWidth() > frame.getImage().getHeight()) {
                            // The longer side becomes the width, e.g. a 1080x1920 portrait frame
                            // gives a 1920x1080 video.
                            screenBounds = new Dimension(frame.getImage().getWidth(), frame.getImage().getHeight());
                        } else {
                            screenBounds = new Dimension(frame.getImage().getHeight(), frame.getImage().getWidth());
                        }
                        // this is the place where we set video real size
                        videoStreamIndex = writer.addVideoStream(0, 0, ICodec.ID.CODEC_ID_MPEG4, (int) screenBounds.getWidth(), (int) screenBounds.getHeight());

                    }

                    //landscape frames are drawn as is, portrait frames are scaled to the video height
                    BufferedImage currentImage = new BufferedImage((int) screenBounds.getWidth(), (int) screenBounds.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                    // Landscape frames are drawn at their own size from the top-left corner of the
                    // new canvas.
                    if (frame.getImage().getWidth() > frame.getImage().getHeight()) {
                        currentImage.getGraphics().drawImage(frame.getImage(), 0, 0, null);
                    } else {
                        // e.g. 1080x1920 into a 1920x1080 canvas gives zoom 0.5625, image
                        // 607x1080, drawn at x = (1920 - 607) / 2 = 656.
                        double zoomFactor = (double) currentImage.getHeight() / frame.getImage().getHeight();

                        int imageWidth = (int) (frame.getImage().getWidth() * zoomFactor);
                        int imageHeight = (int) (frame.getImage().getHeight() * zoomFactor);
                        //image is centered
                        int imageX = (currentImage.getWidth() - imageWidth) / 2;
                        currentImage.getGraphics().drawImage(frame.getImage(), imageX, 0, imageWidth, imageHeight, null);
                    }
                    //draw message if still needed at current time
                    drawMessage(frame, currentImage);

                    Recorder._log.debug("Adding video frame: " + (frame.getCreationTime() - tStart));

                    // Negative offsets are clamped to 0, so a frame older than tStart is encoded
                    // at the start.
                    writer.encodeVideo(videoStreamIndex, currentImage, Math.max(frame.getCreationTime() - tStart, 0), TimeUnit.MILLISECONDS);
                    // Remembered only for frames that were encoded, so repeats continue from the
                    // last real timestamp.
                    creationTimeForLastFrame = frame.getCreationTime();
                }
            } catch (InterruptedException dontcare) {
            } catch (Throwable e) {
                // Any other failure is logged and the loop moves on to the next frame.
                Recorder._log.error("An error occurred while processing an image message", e);
            }
        }
        // Frames still queued when the loop ends are dropped.
        frames.clear();
        writer.close();

        done.set(true);
        resumeTarget.resume();
    }

    public boolean isDone() {
        return done.get();
    }

    /**
     * Draws each annotation whose event happened less than the expiry time before the frame,
     * writing the annotated pixels back into the frame image: a circle at the touch location, a
     * radius-10 circle at the released bounds' centre, an arrow for a swipe and a double arrow for
     * a double swipe.
     */
    static void applyAnnotations(CapturedFrame frame) {

        if (frame.getState() == null) {
            return;
        }

        // e.g. lastTouchTime 1000 and expiry 500: a frame at 1400 gets the circle, one at 1500
        // does not.
        if (frame.getState().location != null && frame.getCreationTime() - frame.getState().lastTouchTime < frame.getExpiryTime()) {
            frame.getImage().setData(ImageAnnotator.drawCircle(frame.getImage(), frame.getState().location, Color.RED).getData());
        }

        if (frame.getState().bounds != null && frame.getCreationTime() - frame.getState().releaseTime < frame.getExpiryTime()) {
            // Release uses its own releaseTime, so it can outlast or expire before the touch
            // circle.
            frame.getImage().setData(ImageAnnotator.drawCircle(frame.getImage(), new java.awt.Point((int) frame.getState().bounds.getCenterX(), (int) frame.getState().bounds.getCenterY()), Color.RED, 10).getData());
        }

        if (frame.getState().target != null && frame.getCreationTime() - frame.getState().endTime < frame.getExpiryTime()) {
            frame.getImage().setData(ImageAnnotator.drawArrow(frame.getImage(), frame.getState().target.getStart(), frame.getState().target.getEnd(), true, 10, Color.RED).getData());
        }

        // The double swipe uses endTime, so it expires together with the single swipe.
        if (frame.getState().source != null && frame.getCreationTime() - frame.getState().endTime < frame.getExpiryTime()) {
            frame.getImage().setData(ImageAnnotator.drawDoubleArrow(frame.getImage(),
                    frame.getState().source.getStart(),
                    frame.getState().source.getFirstEnd(),
                    frame.getState().source.getSecondStart(),
                    frame.getState().source.getSecondEnd(), true, 10, Color.RED).getData());
        }
    }

    static void drawMessage(CapturedFrame frame, BufferedImage currentImage) {
        if (frame.getState() == null) {
            return;
        }
        String msg = frame.getState().message;
        if (msg == null || msg.isEmpty()) {
            return;
        }
        // The message is shown only while the frame is younger than the expiry time measured from
        // startTime.
        if (frame.getCreationTime() - frame.getState().startTime >= frame.getExpiryTime()) {
            return;
        }

        int offsetX = 10;
        int imWidth = currentImage.getWidth();
        int imHeight = currentImage.getHeight();


        Graphics2D g2d = currentImage.createGraphics();
        g2d.drawImage(currentImage, 0, 0, null);
        // Font size scales with the canvas width, e.g. 1920 / 30 = 64.
        g2d.setFont(new Font("Serif", Font.BOLD, imWidth / 30));
        FontMetrics fm = g2d.getFontMetrics();
        // The baseline sits one font height plus 50 pixels above the bottom edge, with the text 10
        // pixels from the left.
        int offsetY = imHeight - fm.getHeight() - 50;
        Rectangle2D rect = fm.getStringBounds(msg, g2d);

        g2d.setColor(Color.BLACK);
        // A black box padded by 5 pixels on each side is filled behind the white text so it stays
        // readable on any frame.
        g2d.fillRect(offsetX - 5, offsetY - fm.getAscent() - 5, (int) rect.getWidth() + 10, (int) rect.getHeight() + 10);
        g2d.setColor(Color.WHITE);
        g2d.drawString(msg, offsetX, offsetY);
        g2d.dispose();
    }


}
