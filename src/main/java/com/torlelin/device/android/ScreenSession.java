/*
 * Owns one screen-feed connection: the socket from the automator, the reader and decoder threads
 * that share its stopped flag, and the state those threads publish (current app, activities,
 * orientation). The constructor sends a "protocol" command and starts both threads, so a session
 * is live as soon as it exists, and stop() ends both. Commands go out as one JSON line each on the
 * socket's output stream, and getFrame pulls decoded, rotated images from the decoder.
 */
package com.torlelin.device.android;

import com.torlelin.device.BaseDevice;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.ObjectConsumer;
import com.torlelin.device.PortChangeListener;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ThreadWaits;
import com.google.gson.Gson;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class ScreenSession {

    /**
     * Written by the reader thread from each header and read by callers on other threads, hence
     * the atomic holders.
     */
    AtomicReference<String> currentApp = new AtomicReference<>(null);
    AtomicReference<String> restrictActivity = new AtomicReference<>(null);
    AtomicReference<String> activity = new AtomicReference<>(null);

    public String getActivity() {
        return activity.get();
    }

    public ScreenFrame getFrame(long timeout) {
        ScreenFrame ret = new ScreenFrame();

        // If no draw has been decoded within the timeout, the frame comes back with running set to
        // false and no image.
        if (!waitForFrame(timeout)) {
            ret.running = false;
            return ret;
        }

        BufferedImage screen;
        try {
            // Blocks until the decoder supplies an image, or returns null if the session stops
            // first.
            screen = readImage();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption to an
            // InternalException tagged STOP_BY_USER.
            Thread.currentThread().interrupt();
            throw new InternalException(e, "Sleep was interrupted", InternalException.STOP_BY_USER);
        }

        ret.ready = false;
        ret.image = screen;

        return ret;
    }

    AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Read by the decoder's enqueueDraw; it starts true, so screenshots flow until they are
     * disabled.
     */
    Boolean screenshotEnabled = true;
    static Logger _log = Logger.getLogger(ScreenSession.class);
    private ScreenFeedReaderThread screenReader;
    ImageDecoderThread imageDecoder;
    Socket socket = null;
    OutputStream out = null;
    private int angle = 0;
    BaseDevice device;
    ScreenDraw currentDraw;
    OrientationNotifier orientationTracker = new OrientationNotifier();
    DeviceLogger reporter;
    ObjectConsumer dataSink;

    public ScreenSession(Socket socket, int angle, BaseDevice device, DeviceLogger reporter, ObjectConsumer dataSink) throws IOException {
        this.socket = socket;
        this.angle = angle;
        this.device = device;
        this.dataSink = dataSink;
        this.reporter = reporter;
        this.out = socket.getOutputStream();
        screenReader = new ScreenFeedReaderThread(this);
        imageDecoder = new ImageDecoderThread(this);
        // Sent before the threads start, so the protocol choice is the first line the device
        // receives on this connection.
        sendCommand("protocol", "slices");
        start();
    }

    public String getRestrictActivity() {
        return this.restrictActivity.get();
    }

    public void forwardMessage(PortChangeListener pendingMessageSink) {
        if (orientationTracker != null) {
            orientationTracker.addListener(pendingMessageSink);
        }
    }

    private void start() {
        screenReader.start();
        imageDecoder.start();
    }

    public void stop() {
        screenReader.stopPolling();
        imageDecoder.stopReading();
    }

    public String getCurrentApp() {
        return this.currentApp.get();
    }

    public BufferedImage readImage() throws InterruptedException {
        return imageDecoder.takeImage();
    }

    public boolean waitForFrame(long timeout) {
        return imageDecoder.isRunningWithin(timeout);
    }

    public void setScreenMode(ScreenMode mode) {
        sendCommand("screen_mode", mode.name());
    }

    private void sendCommand(String type, String value) {
        try {
            Gson g = new Gson();
            ScreenFeedback ack = new ScreenFeedback();
            ack.setType(type);
            ack.setValue(value);
            String json = g.toJson(ack);
            out.write((json + "\n").getBytes());
            out.flush();
        } catch (Throwable e) {
            // rethrow lets an IOException from the stream escape unchecked, so callers see it
            // without a throws clause.
            throw rethrow(e);
        }
    }

    public synchronized void setScreenshotEnabled(boolean stream) {
        // An unchanged value sends nothing; the field changes only after the command is written,
        // so a failed send keeps the old state.
        if (screenshotEnabled != null && (screenshotEnabled == stream)) {
            return;
        }
        sendCommand("take_screenShot", Boolean.toString(stream));
        this.screenshotEnabled = stream;
    }

    private BufferedImage rotate(BufferedImage bufferedImage, double angle) {
        if (bufferedImage == null) {
            return null;
        } else {
            int w = bufferedImage.getWidth();
            int h = bufferedImage.getHeight();
            // The output keeps the source width, height and type, and the image is turned around
            // its centre by the given degrees.
            BufferedImage result = new BufferedImage(w, h, bufferedImage.getType());
            Graphics2D g = result.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.rotate(Math.toRadians(angle), w / 2, h / 2);
            g.drawImage(bufferedImage, null, 0, 0);
            return result;
        }
    }


    BufferedImage rotateByAngle(BufferedImage image) {
        // With angle 0 the same object is returned unchanged.
        if ((image != null) && (angle != 0)) {
            return rotate(image, angle);
        } else {
            return image;
        }
    }

    public static BufferedImage decodeImage(ScreenDraw screen, boolean optimized) {
        try {
            BufferedImage image;
            synchronized (screen) {
                // optimized=true caches the decoded image on the reset instruction under the
                // draw's lock, so later calls skip ImageIO; the decoder thread passes false and
                // decodes each time.
                image = optimized ? screen.getResetInstraction().getImage() : null;
                if (image == null) {
                    byte[] data = screen.getResetInstraction().getData();
                    if (data == null) {
                        _log.fatal("Panically exiting because screen.getResetInstraction().getData() is null");
                        ThreadWaits.sleep(1000L);
                        System.exit(1);
                    }
                    image = ImageIO.read(new ByteArrayInputStream(data));
                    if (optimized) {
                        screen.getResetInstraction().setImage(image);
                    }
                }
            }
            // Rate scales both sides: rate 2 turns a 540x960 image into 1080x1920.
            if (screen.getRate() != 1) {
                image = ImageUtils.resize(image, image.getWidth() * screen.getRate(), image.getHeight() * screen.getRate());
            }
            return image;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }
}
