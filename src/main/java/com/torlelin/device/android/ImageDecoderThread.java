/*
 * Runs as a background daemon that turns draw headers from the feed reader into full screenshots.
 * The reader hands each draw in through a one-slot queue. run() either decodes a reset image
 * outright or pastes the changed slices onto the previous image, rotates the result by the session
 * angle and hands it to a one-slot output queue that getFrame reads. Both queues are polled in 50
 * ms steps so that the session-wide stopped flag, shared with the reader thread, ends every wait.
 */
package com.torlelin.device.android;

import com.torlelin.image.ImageUtils;
import com.torlelin.utils.ThreadWaits;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

class ImageDecoderThread extends Thread {
    private BufferedImage lastImage = null;
    /**
     * Capacity 1 on both queues: enqueueDraw keeps retrying until the decoder has taken the
     * previous draw, which holds the reader to decoding speed.
     */
    private final BlockingQueue<ScreenDraw> drawQueue = new ArrayBlockingQueue<>(1);
    private final BlockingQueue<BufferedImage> imageQueue = new ArrayBlockingQueue<>(1);
    /**
     * Set after the first draw is processed; isRunningWithin polls it.
     */
    private boolean running = false;
    final ScreenSession owner;

    public ImageDecoderThread(ScreenSession owner) {
        super();
        this.owner = owner;
        setName("ImageReader " + owner.device);
        setDaemon(true);
    }

    public void enqueueDraw(ScreenDraw draw) {
        // While screenshots are disabled, draws are dropped here; timeout -1 means the offer
        // retries until accepted or the session stops.
        if (owner.screenshotEnabled) {
            offerWithTimeout(drawQueue, draw, -1);
        }
    }

    public BufferedImage takeImage() throws InterruptedException {
        return takeWithTimeout(imageQueue);
    }

    public boolean isRunningWithin(long timeout) {
        long start = System.currentTimeMillis();
        // Checks every 50 ms; with timeout 1000 it gives up after roughly 20 sleeps, once more
        // than 1000 ms have elapsed.
        while (!running) {
            ThreadWaits.sleep(50L);
            if (System.currentTimeMillis() - start > timeout) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void run() {
        while (!owner.stopped.get()) {
            try {
                owner.currentDraw = takeWithTimeout(drawQueue);
                // A draw without a screenshot, or the null returned after a stop, only causes a
                // 100 ms pause.
                if ((owner.currentDraw == null) || (!owner.currentDraw.doesBearsScreenShot())) {
                    ThreadWaits.sleep(100L);
                    continue;
                }
                BufferedImage screenShot = null;
                if (owner.currentDraw.getInstractions() != null) {
                    BufferedImage image;
                    if (owner.currentDraw.isReset()) {
                        image = ScreenSession.decodeImage(owner.currentDraw, false);
                    } else {
                        // Each slice not marked same is decoded, scaled by rate and drawn at its
                        // x,y times rate onto the last full image; with rate 2, a slice at (10,
                        // 20) lands at (20, 40).
                        image = lastImage;
                        for (int i = 0; i < owner.currentDraw.getInstractions().length; i++) {
                            DrawInstraction instraction = owner.currentDraw.getInstractions()[i];
                            if (instraction.isSame()) continue;
                            BufferedImage tmp = ImageIO.read(new ByteArrayInputStream(instraction.getData()));
                            if (owner.currentDraw.getRate() != 1) {
                                tmp = ImageUtils.resize(tmp, tmp.getWidth() * owner.currentDraw.getRate(), tmp.getHeight() * owner.currentDraw.getRate());
                            }
                            image.getGraphics().drawImage(tmp, instraction.getX() * owner.currentDraw.getRate(), instraction.getY() * owner.currentDraw.getRate(), null);
                        }
                    }
                    // This object is painted on in place and is the base for the next incremental
                    // draw.
                    lastImage = image;
                    screenShot = owner.rotateByAngle(image);
                    // Waits at most 2000 ms for a consumer; if nobody calls getFrame, the frame is
                    // dropped and the loop moves on.
                    offerWithTimeout(imageQueue, screenShot, 2000);
                }
                running = true;
            } catch (Exception e) {
                // After a stop, an exception ends the thread; otherwise it is logged and the loop
                // resumes after 150 ms.
                if (this.owner.stopped.get()) {
                    ScreenSession._log.info("stop ImageReader thread");
                    return;
                }
                ScreenSession._log.error("ImageReader thread Exception", e);
                ScreenSession._log.info("continue ImageReader thread");
                ThreadWaits.sleep(150L);
            }
        }
    }

    public void stopReading() {
        // The flag belongs to the session and is also checked by the reader thread, so this stops
        // both.
        this.owner.stopped.set(true);
    }

    private <T> void offerWithTimeout(BlockingQueue<T> q, T d, long timeout) {
        try {
            // With timeout <= 0 the deadline is ignored and only a successful offer or a stop ends
            // the loop; on interrupt the item is lost after logging.
            long end = System.currentTimeMillis() + timeout;
            while (!this.owner.stopped.get()) {
                if (q.offer(d, 50, TimeUnit.MILLISECONDS) ||
                        (timeout > 0 && System.currentTimeMillis() >= end)) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            ScreenSession._log.error("interruptablePut() is interrupted", e);
        }
    }

    private <T> T takeWithTimeout(BlockingQueue<T> q) throws InterruptedException {
        T d = null;
        // Returns null only when the session stops before an item arrives.
        while (!this.owner.stopped.get()) {
            d = q.poll(50, TimeUnit.MILLISECONDS);
            if (d != null)
                break;
        }
        return d;
    }
}
