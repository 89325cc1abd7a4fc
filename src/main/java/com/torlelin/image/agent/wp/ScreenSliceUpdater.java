/*
 * Runs a polling loop that fetches sliced screen images from a device, rebuilds the current frame
 * and publishes it. Each pass waits on the owner's device channel and asks the screen client for
 * one sliced image. toScreenDraw turns that image into a ScreenDraw whose reset instruction
 * carries the raw slice bytes. applyDraw then either decodes a full image or paints slices onto
 * the owner's latest image, and the result is fired to the global screen listener registry.
 * Throughput stats go to the device info once more than 120 seconds have passed, and the loop ends
 * when setStop is called or any error closes the owner.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.cloudagent.api.wp.WPSlicedImage;
import com.torlelin.device.StatusReporter;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.ScreenListenerRegistry;
import com.torlelin.utils.concurrent.Duration;
import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

class ScreenSliceUpdater implements Runnable {

	final WPScreenReaderImpl owner;
	
	/**
	 * Checked once per loop pass, so setting it lets the current pass finish before run returns.
	 */
	boolean stop;
	
	public ScreenSliceUpdater(WPScreenReaderImpl owner) {
		this.owner = owner;
		this.stop = false;
	}
	
	public void setStop() {
		this.stop = true;
	}
	
	/**
	 * Parses the JSON metadata into a ScreenDraw, or uses an empty one when the metadata is the
	 * not-supported marker or fails to parse. Either way the slice bytes are attached as the reset
	 * instruction and the reset flag is set.
	 */
	private ScreenDraw toScreenDraw(WPSlicedImage slicedImage) {
		byte[] slicesData = slicedImage.getSlicesData();
		
		ScreenDraw res = null;
		if (!"NOT_SUPPORTED_YET_FOR_WP".equals(slicedImage.getJsonMetadata())) {
			try {
				res = new Gson().fromJson(slicedImage.getJsonMetadata(), ScreenDraw.class);
				// The orientation value is kept in the shared static ScreenReaderBase.lastFrameId,
				// and the screen size is pushed to the controller only when that value changes,
				// not on every frame.
				int currentFrameId = res.getOrientation();
				if (currentFrameId != ScreenReaderBase.lastFrameId) {
					ScreenReaderBase.lastFrameId = currentFrameId;
					owner.screenController.setScreenSize(ScreenReaderBase.lastFrameId, new Dimension(res.getWidth(), res.getHeight()));
				}
			} catch (RuntimeException exc) {
				// can be some wrong metadata
				WPScreenReaderImpl.log.error("Can not get screen metadata. ", exc);
				// Falls back to an empty ScreenDraw so the slice bytes are still attached below.
				res = new ScreenDraw();
			}
		} else {
			res = new ScreenDraw();
		}
		
		DrawInstraction drawInstraction = new DrawInstraction();
		drawInstraction.setData(slicesData);
		res.setReset(true);
		res.setResetInstraction(drawInstraction);
		return res;
	}
	
	@SneakyThrows
	private long applyDraw(ScreenDraw screenDraw) {
		long bytes = 0; 
		if (screenDraw != null) {
			BufferedImage currentImage = null;
			if (screenDraw.isResetIOS()) {
				byte[] data = screenDraw.getResetInstraction().getData();
				bytes += data.length;
				
				// Full-frame path: the whole image is decoded and, when the controller has a
				// current screen, passed through its transform before becoming the owner's latest
				// image.
				currentImage = ImageIO.read(new ByteArrayInputStream(data));
				@SuppressWarnings("unchecked")
				ActivationClient<BufferedImage> screen = (ActivationClient<BufferedImage>) owner.screenController.getCurrentScreen();
				if (screen != null) {
					currentImage = screen.transform(currentImage);
					owner.latestImage.set(currentImage);
				} else {
					owner.latestImage.set(currentImage);
				}
			} else {
				// Incremental path: slices are painted in place onto the stored image, so a full
				// frame must have arrived first; otherwise this throws and run closes the owner.
				currentImage = owner.latestImage.get();
				if (currentImage == null) {
					String err = "Current image does not exist. Cannot update image with slices data";
					WPScreenReaderImpl.log.error(err);
					throw new RuntimeException(err);
				}
				
				for (int i=0; i < screenDraw.getInstractions().length; i++) {
					DrawInstraction instraction = screenDraw.getInstractions()[i];
					byte[] data = instraction.getData();				
					bytes += data.length;
					
					BufferedImage slice = ImageIO.read(new ByteArrayInputStream(data));
					// Each slice is drawn at its own x and y offset, and later instructions
					// overwrite earlier ones where they overlap.
					currentImage.getGraphics().drawImage(slice, instraction.getX(), instraction.getY(), null);
				}
			}
		} else {
			WPScreenReaderImpl.log.warn("Cannot get sliced image from Windows Phone device");
		}
		
		return bytes;
	}
	
	@Override
	public void run() {
		// Stats window start, plus the bytes and frames counted since then; all three reset after
		// each report.
		long before = System.currentTimeMillis();
		long bytesCount = 0;
		long numberOfFrames = 0;		

		int iteration = 0;
		while (!stop) {
			try {
				owner.deviceChannel.waitUntilReady();
				WPScreenReaderImpl.log.trace("getOneSlicedImage. Iteration: " + (++iteration));
				WPSlicedImage wpSlicedImage = owner.screenClient.getOneSlicedImage();				
				ScreenDraw screenDraw = toScreenDraw(wpSlicedImage);
				bytesCount += applyDraw(screenDraw);
				++numberOfFrames;
				
				// The frame number passed is the count within the current stats window, so it
				// restarts at 1 after each report.
				ScreenListenerRegistry.INSTANCE.fireScreenData(new DeviceFrame(owner.latestImage.get(), (int) numberOfFrames, owner.screenController));
				
				long after = System.currentTimeMillis();
				// Whole seconds elapsed, which also keeps the divisor above zero. Example: 121000
				// ms gives 121, and 3,000,000 bytes then give 24793 bytes/sec, reported as 24
				// KB/sec.
				long duration = (after - before) / 1000;
				if (duration > 120) {
					long bytesPerSecond = bytesCount / duration;
					WPScreenReaderImpl.log.info("Screen stats for " + owner.deviceInfo.getSerialNumber()
							+ " bytes/sec: " + bytesPerSecond
							+ ", frames: " + numberOfFrames);
				
					
					owner.deviceInfo.setFrameCount(numberOfFrames);
					try {
						owner.deviceInfo.setBandwidth(bytesPerSecond / 1024);
						
						Integer bandwidth = (int) (bytesPerSecond / 1024);
						StatusReporter.report(owner.screenController, "Bandwidth (KB/Sec)", "Success", bandwidth.toString());
					} catch (Exception exc) {
						StatusReporter.report(owner.screenController, "Bandwidth (KB/Sec)", "Failure", exc);
					}
					owner.deviceInfo.setLastStatsTime(System.currentTimeMillis());
					
					bytesCount = 0;
					numberOfFrames = 0;
					before = System.currentTimeMillis();
				}
				
				owner.deviceChannel.waitFor(Duration.millis(50L));				
				StatusReporter.report(owner.screenController, "Get Device Image", "Success");
			} catch (Throwable exc) {
				StatusReporter.report(owner.screenController, "Get Device Image", "Failure", exc.getMessage());

				WPScreenReaderImpl.log.error("Error reading images", exc);
				owner.close();
				break;
			}	
		}
	}

}
