/*
 * Runs one OCR text search for the target's locators in the thread's area through OcrHelper. It
 * then writes either the match count or the match at index into the shared state, calling the
 * listener before and after.
 */
package com.torlelin.image;

import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.ocr.OcrMatch;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.logging.Log4jConfigurator;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class OcrSearchThread extends ImageSearchThread {
	OcrMatch[] ocrResults;
	String language= null;

	
	public OcrSearchThread(DeviceDriver owner, ComplexObject target, BufferedImage image, Rectangle where, int index,
			boolean countOnly, ImageSearchState state, String language, boolean strict, Rectangle excludeRect, 
			Project project) {
		super(owner, target, image, where, index, countOnly, state, strict, excludeRect, project, null);
		this.language= language;
	}

	@Override
	public void run() {
		if (listener!= null)
			listener.onStarted(this);
		long startTime = System.currentTimeMillis();
		
		// Integer.MAX_VALUE means no color filter; otherwise the color is sent as hex, so 255
		// becomes 0xff.
		String color = target.getOcrColor() == Integer.MAX_VALUE ? 
				null : "0x" + Integer.toString(target.getOcrColor(), 16); 
		
		ocrResults = OcrHelper.getInstance().findText(
				project != null ? project.getLanguageProperties().translate(target.getOcrLocators()) : target.getOcrLocators(), 
				image, rect, target.getOcrText(), -1, true, target.getOcrThreshold(), null, color, target.getOcrTolerance(), language, 
				strict, excludeRect, false);

		
			// In count mode, ocrFound is set even when no results come back.
			if (countOnly) {
				state.ocrCount= ocrResults.length;
				state.ocrFound= true;
			} else {
				// With 3 results, index 3 leaves ocrFound false and state.ocr unchanged.
				state.ocrFound = index < ocrResults.length;
				if (state.ocrFound)
					state.ocr= ocrResults[index];
			}
			
			Log4jConfigurator.getLogger(OcrSearchThread.class).info("#### OCR finish - found: " + state.ocrFound + ", time: " + (System.currentTimeMillis() - startTime));
			if (listener!= null)
				listener.onFinished(this, state);
	}
}
