/*
 * Runs the capture loop for a PngIosScreenReader until stopped or until an error. Each pass waits
 * on the owner's throttle, fetches a PNG screenshot for the device, decodes it, stores it as the
 * latest image and hands it to the listener. Every 120-odd seconds it logs throughput and writes
 * the stats into the device info.
 */
package com.torlelin.device.ios;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.utils.concurrent.Duration;

class PngScreenshotLoop implements Runnable{
	
	/**
	 * Set by setStop from another thread and checked by run before each pass.
	 */
	boolean stop;
	final PngIosScreenReader owner;
	
	public PngScreenshotLoop(PngIosScreenReader owner){
		this.owner = owner;
		this.stop = false;
	}

	public void setStop(){
		stop = true;
	}
	
	public boolean isStopped(){
		return stop;
	}	
	
    public void run() {
        long intervalStart = System.currentTimeMillis();
        long intervalBytes = 0;
        long intervalFrames = 0;
        while (!stop) {
            try {
                // Throttle calls bracket each iteration to limit the frame rate; the 50 passed to
                // advance is a value that ImageRateTracker interprets.
                owner.throttle.touch();
                final byte[] bytes = owner.screenService.getDeviceScreenshotPng(owner.deviceInfo.getSerialNumber());
                // A null response skips the frame but still passes through the throttle.
                if (bytes != null) {
                    intervalBytes += bytes.length;
                    intervalFrames++;
                    // ImageIO.read returns null when no reader recognizes the bytes, so
                    // latestImage and the listener can receive null.
                    BufferedImage image = decodeImage(bytes);
                    owner.latestImage.set(image);
                    // The listener is read once into a local, so a concurrent setListener cannot
                    // change it between the null check and the call.
                    ScreenListener tempListener = owner.listener;
                    if (tempListener != null) {
                    	tempListener.newScreen(image);
                    }
                }
                long time = System.currentTimeMillis();
                long intervalSec = (time - intervalStart) / 1000;
                // Stats are reported after more than 120 whole seconds, so intervalSec is at least
                // 121 and never zero; e.g. 2,420,000 bytes over 121 s gives 20000 bytes/sec and 19
                // for setLastUsedTime.
                if (intervalSec > 120) {
                    long binarySpeed = intervalBytes / intervalSec;
                    PngIosScreenReader._log.info("Screen stats for " + owner.deviceInfo.getSerialNumber() + " bytes/sec: " + binarySpeed + ", frames: " + intervalFrames);
                    // The frame count, speed in KB/s and report time are stored in these
                    // device-info fields.
                    owner.deviceInfo.setLastSyncTime(intervalFrames);
                    owner.deviceInfo.setLastUsedTime(binarySpeed / 1024);
                    owner.deviceInfo.setLastCheckedTime(System.currentTimeMillis());
                    intervalBytes = intervalFrames = 0;
                    intervalStart = System.currentTimeMillis();
                }

                owner.throttle.advance(Duration.of(50L));
            } catch (Throwable e) {
                PngIosScreenReader._log.error("Error reading images", e);
                owner.close();
                break;
            }
        }

    }

    private BufferedImage decodeImage(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }
}
