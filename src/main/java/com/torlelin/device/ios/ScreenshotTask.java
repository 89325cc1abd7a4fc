/*
 * Runs the capture loop for one ScreenshotReader. Each round takes a frame, stores it in
 * latestImage, passes it to the listener and paces itself through the reader's rate tracker. A
 * failure closes the reader. Only the first of a run of failures starts a fresh init, with its own
 * task, while this task ends.
 */
package com.torlelin.device.ios;

import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.image.agent.IosScreenshotReader;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.concurrent.Duration;

import java.awt.image.BufferedImage;

class ScreenshotTask implements Runnable {

    /**
     * Set by setStop from other threads and checked at the top of each round and when a capture
     * throws.
     */
    boolean stop;
    final ScreenshotReader owner;

    public ScreenshotTask(ScreenshotReader screenshotReader) {
        this.owner = screenshotReader;
        this.stop = false;
    }

    public void setStop() {
        this.stop = true;
    }

    public boolean isStopped() {
        return this.stop;
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                // Called before each capture and paired with advance after a good frame.
                owner.channel.touch();
                BufferedImage bufferedImage = null;
                try {
                    // A quality of -1 selects the agent reader, which uses the scale found by the
                    // reader's constructor.
                    if (owner.quality == -1) {
                        bufferedImage = captureImage();
                    } else {
                        bufferedImage = owner.captureScreenshot(owner.quality);
                    }
                } catch (RuntimeException ex) {
                    // A capture error after stop usually comes from close freeing the handle, so
                    // it ends the loop quietly instead of counting as a failure.
                    if (stop) {
                        break;
                    } else {
                        throw ex;
                    }
                }

                // On macOS each frame is converted to premultiplied ARGB before anyone sees it.
                if (Platform2.isOsx()) {
                    bufferedImage = ScreenshotReader.convertImage(bufferedImage);
                }
                owner.latestImage.set(bufferedImage);

                ScreenListener l = owner.screenListener;
                if (l != null) {
                    l.newScreen(bufferedImage);
                }
                owner.channel.advance(Duration.DEFAULT);
                // Resetting here means a later failure counts as the first again and may reconnect
                // once more.
                owner.failureCount = 0;
                continue;

            } catch (Throwable t) {
                // Reached by every Throwable from the round, including listener and rate-tracker
                // errors, not only capture errors.
                owner.failureCount++;
                ScreenshotReader._log.error("Error reading images", t);
                // Read before close, so the decision below uses the stop state from the moment of
                // failure.
                boolean wasStopped = stop;
                owner.close();
                if (wasStopped) {
                    return;
                } else {
                    // only the first consecutive failure triggers a reconnect
                    if (owner.failureCount == 1) {
                        // init submits a new task, so this one returns. If that task fails before
                        // any good frame, the count reaches 2 and no further reconnect happens.
                        owner.init();
                        return;
                    }

                }
            }
            // Reached when a capture error follows stop, or after a repeat failure.
            break;
        }
        // Runs for every exit from the loop that is not a return, including a normal stop.
        owner.close();
    }

    private BufferedImage captureImage() {
        return IosScreenshotReader.readScreenshot(owner.screenshotHandle, owner.scale, owner.deviceSerial);
    }
}
