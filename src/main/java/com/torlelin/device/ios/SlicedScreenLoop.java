/*
 * Runs the capture loop for a SlicedIosScreenReader. Each pass waits on the throttle and takes one
 * sliced image from the screen client. It then splits the payload by the JSON metadata into draw
 * instructions and applies them. A reset frame replaces the owner's image with a fully decoded
 * one. Any other frame draws each decoded slice onto the existing image at its x and y, so a slice
 * frame needs an earlier reset. The patched image goes to the listener, throughput stats are
 * reported about every 120 seconds, and any error closes the owner and ends the loop.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.android.DrawInstraction;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.utils.concurrent.Duration;
import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

class SlicedScreenLoop implements Runnable{
	
	/**
	 * Set by setStop from another thread and checked by run before each pass.
	 */
	boolean stop;
	final SlicedIosScreenReader owner;
	
	public SlicedScreenLoop(SlicedIosScreenReader owner){
		this.owner = owner;
		this.stop = false;
	}

	
	public void setStop(){
		stop = true;
		
	}
	
	public boolean isStopped(){
		return stop;
	}
		

	

	private ScreenDraw parseSlicedImage(IosSlicedImage image) {
		
		Gson gson = new Gson();
		byte[] slices_data = image.getSlicesData();
		// The metadata decides the frame type and the instruction layout; the binary payload holds
		// the image bytes they point into.
		ScreenDraw screenDraw = gson.fromJson(image.getJsonMetadata(), ScreenDraw.class);
		
		// A reset frame takes the whole payload as one image.
		if (screenDraw.isResetIOS()){
			screenDraw.getResetInstraction().setData(slices_data);
		}
		else{
			for (int i =0; i<screenDraw.getInstractions().length; i++){
				DrawInstraction instraction = screenDraw.getInstractions()[i];
				// Each instruction gets bytes from its offset up to offset plus size, e.g. offset
				// 100 and size 40 give bytes 100 through 139; copyOfRange pads with zeros past the
				// payload end and throws if the offset lies beyond it.
				instraction.setData(Arrays.copyOfRange(slices_data,instraction.getOffset_in_bytes(),instraction.getOffset_in_bytes()+instraction.getSize()));
			}
		}
		
		return screenDraw;
	}

	/**
	 * Returns the total bytes of image data applied, which run adds to its throughput stats.
	 */
	private long applySlices(ScreenDraw screenDraw) {
		
		long slicesSize = 0;
		BufferedImage newScreen = null;
		try {
			if (screenDraw!=null){
				
				if (screenDraw.isResetIOS()){
					//Parse the reset instraction
					byte[] reset_instraction_data_bytes = screenDraw.getResetInstraction().getData();
					slicesSize += reset_instraction_data_bytes.length;
					// The reset image replaces the current one entirely and becomes the base for
					// later slice frames.
					newScreen = ImageIO.read(new ByteArrayInputStream(reset_instraction_data_bytes));					
					this.owner.latestImage.set(newScreen);
				}
				else{
					//Parse the non-reset instractions
					BufferedImage lastScreen = this.owner.latestImage.get();
					if (lastScreen!=null){
					    for (int i = 0; i < screenDraw.getInstractions().length; i++) {
					    	DrawInstraction instraction = screenDraw.getInstractions()[i];
					    	byte[] slice = instraction.getData();
					    	slicesSize+=slice.length;
					    	BufferedImage tempImage = ImageIO.read(new ByteArrayInputStream(slice));
					    	// Each slice is decoded separately and placed with its top-left corner
					    	// at the instruction's x and y.
					    	lastScreen.getGraphics().drawImage(tempImage, instraction.getX(), instraction.getY(), null);
					    }					    
					}
					else{
						String noCurrentImageExceptionMessage = "Current image does not exist. Cannot update image with slices data"; 
	   	 				SlicedIosScreenReader._log.error(noCurrentImageExceptionMessage);
	   	 				// A slice frame before any reset has nothing to patch; this exception
	   	 				// reaches run's catch and closes the reader.
	   	 				throw new RuntimeException(noCurrentImageExceptionMessage);
					}	
				}			
			}
			else {
				SlicedIosScreenReader._log.warn("Cannot get sliced image from ios device");
			}
			
		} catch (Throwable e) {
            // Checked exceptions from ImageIO leave unwrapped, so run logs the original error.
            throw sneakyThrow(e);
        }
		
		return slicesSize;
	}
    public void run() {
        long intervalStart = System.currentTimeMillis();
        long intervalBytes = 0;
        long intervalFrames = 0;
        while (!stop) {
            try {
            	IosSlicedImage imageResponse = null;
            	owner.throttle.touch();
            	imageResponse = owner.screenClient.getOneSlicedImage();
            	long afterImageCapture = System.currentTimeMillis();
                long slicesSizeInBytes = 0;
                // The byte count applied here is what the stats below measure, not the raw
                // response size.
                ScreenDraw changeScreenDraw = parseSlicedImage(imageResponse);
	            slicesSizeInBytes = applySlices(changeScreenDraw);
	            long afterSlicesMerge = System.currentTimeMillis();
	            intervalBytes += slicesSizeInBytes;
	            intervalFrames++;
	            
				ScreenListener tempListener = owner.listener;
				if (tempListener != null) {
					// The listener is read once into a local so a concurrent setListener cannot
					// change it between the check and the call.
					tempListener.newScreen(owner.latestImage.get());
				}
					
                long time = System.currentTimeMillis();
                long intervalSec = (time - intervalStart) / 1000;
                // Stats are reported after more than 120 whole seconds, so intervalSec is at least
                // 121 and never zero; the frame count, KB/s and report time go into these
                // device-info fields.
                if (intervalSec > 120) {
                    long binarySpeed = intervalBytes / intervalSec;
                    SlicedIosScreenReader._log.info("Screen stats for " + owner.deviceInfo.getSerialNumber() + " bytes/sec: " + binarySpeed + ", frames: " + intervalFrames);
                    owner.deviceInfo.setLastSyncTime(intervalFrames);
                    owner.deviceInfo.setLastUsedTime(binarySpeed / 1024);
                    owner.deviceInfo.setLastCheckedTime(System.currentTimeMillis());
                    intervalBytes = intervalFrames = 0;
                    intervalStart = System.currentTimeMillis();
                }

                owner.throttle.advance(Duration.of(50L));
            } catch (Throwable e) {
                SlicedIosScreenReader._log.error("Error reading images", e);
                // Any error, including a slice frame with no base image, closes the owner and ends
                // the loop for good.
                owner.close();
                break;
            }
        }

    }

	// Rethrows any throwable as is, without wrapping checked exceptions.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
