package com.torlelin.image;

import com.torlelin.logging.Log4jConfigurator;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Uses image recognition to find or count the target image
 * @see ImageSearchThread
 */
public class ImageSearcher extends ImageSearchThread {
	List<ImageRegion> positions = null;
	NoOpImageListener cancelFlag = null;
	
	public ImageSearcher(DeviceDriver agent, ComplexObject rec,
			BufferedImage image, Rectangle agentDims, int itemNum, boolean countOnly, ImageSearchState state, boolean included, Rectangle excludeRect)  {
		super(agent, rec, image, agentDims, itemNum, countOnly, state, included, excludeRect, null, null);
		setName("Image Searcher");
	}
	
	/**
	 * Runs the image search, or the count when only counting is requested
	 */
	@Override
	public void run() {
		if (listener != null) {
			listener.onStarted(this);
		}
	
		long startTime = System.currentTimeMillis();
		// Finds the match at the requested index; directFound is true only when a match exists
		// at that index.
		if (!countOnly) { // Looking for a specific index
			cancelFlag = new NoOpImageListener();
			
			positions = ZoneController.findAllMatches(
					target, image, index, rect, cancelFlag);
			// positions.size() must exceed index, e.g. index 2 needs three matches.
			if (positions != null && positions.size() > index) {
				state.directRegion = positions.get(index);
			}
			
			state.directFound = positions != null && positions.size() > index;
		} else { // Counting purpose
			// In count mode ocrFirst holds the count and zero means not found.
			state.ocrFirst = ZoneController.countMatches(image,
									   target.getElements(),
									   rect);
			state.directFound = state.ocrFirst != 0;
		}
		
		Log4jConfigurator.getLogger(this).warn("#### Image finish - found: " + state.directFound + ", time: "+ (System.currentTimeMillis() - startTime));
		if (listener != null) {
			listener.onFinished(this, state);
		}
	}
	
	/**
	 * Cancels only an ongoing findAll; counting cannot be cancelled.
	 */
	public void cancel() {
		if (cancelFlag != null) {
			cancelFlag.pending = true;
		}
	}

}
