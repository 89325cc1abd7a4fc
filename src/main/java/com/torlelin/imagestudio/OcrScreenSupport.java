/*
 * Answers OCR text lookups for the automation Controller. It captures a screen region with
 * java.awt.Robot, searches the capture with OcrHelper, and translates each match back to screen
 * coordinates.
 */
package com.torlelin.imagestudio;

import com.torlelin.image.ocr.OcrHelper;
import com.torlelin.image.ocr.OcrMatch;
import com.torlelin.testing.OcrSupport;
import com.torlelin.utils.TempFileManager;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

class OcrScreenSupport implements OcrSupport {


	/**
	 * The agent thread argument is not kept.
	 */
	OcrScreenSupport(AgentThread agentThread) {
		
	}

	@Override
	public Rectangle[] getPosition(String text, Rectangle region, String language, int match) {
		try {
			Robot robot = new Robot();
			BufferedImage img = robot.createScreenCapture(region);

			// The search covers the whole captured image, so match rectangles come back relative
			// to the region's top-left corner.
			OcrMatch[] results = OcrHelper.getInstance().findText(text, img, 
					new Rectangle(0, 0, region.width, region.height), true, 1, false, language!=null, null, language, match, null, false, null,false);
			Rectangle[] res = new Rectangle[results.length];
			for(int i = 0; i < res.length; i++)
			{
				// Example: a region at (100, 200) and a match at (10, 5) sized 40x12 give a screen
				// rectangle at (110, 205) sized 40x12.
				res[i] = new Rectangle(region.x + results[i].rec.x, region.y + results[i].rec.y, results[i].rec.width, results[i].rec.height);
			}
			// With no matches, the capture is saved as out.png in the temp directory, replacing
			// any earlier one.
			if(res.length==0){
				File tmpFile;
				tmpFile = new File(TempFileManager.getInstance().getTempDir(),
					      "out.png");
				try {
					ImageIO.write(img, "png", tmpFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			 // Logged at error level on every call, whatever the count.
			 AutomationLauncher._log.error("OCR automation try to find "+text+" found " + res.length+" times");
			return res;
		} catch (AWTException e) {
			e.printStackTrace();
		}
		// Reached only when the Robot cannot be created, so callers then get null rather than an
		// empty array.
		return null;
	}

}
