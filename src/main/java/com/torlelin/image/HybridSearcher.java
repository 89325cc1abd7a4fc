/*
 * Finds or counts a web element through the device driver's instrumentation, using a locator built
 * as the record's web key, "=", and its web value. The outcome is written into the shared search
 * state. In count mode, the state gets the element count. Otherwise, the driver waits for the
 * element at the requested index and the state gets its region. Listener callbacks bracket the
 * run.
 */
package com.torlelin.image;

import com.torlelin.image.agent.ElementQuery;
import com.torlelin.imagestudio.model.Project;
import com.torlelin.logging.Log4jConfigurator;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Uses the native instrumentation to find or count a web element by the locator of the record
 * @see ImageSearchThread
 */
public class HybridSearcher extends ImageSearchThread {

	/**
	 * Passed through as the visibility check to waitForElementToAppear.
	 */
	boolean checkVisible;
	/**
	 * Cleared when the driver throws NullPointerException, which this class reports as
	 * instrumentation being off.
	 */
	boolean searchEnabled = true;
	String xpathPrefix = null;
	
	public HybridSearcher(DeviceDriver agent, ComplexObject record, BufferedImage image, Rectangle agentDims, int itemNum, 
			boolean countOnly, ImageSearchState state, boolean checkVisible, boolean included, Rectangle excludeRect, final Project project, String xpathPrefix, ElementQuery q) {
		super(agent, record, image, agentDims, itemNum, countOnly, state, included, excludeRect, project, q);
		this.checkVisible = checkVisible;
		this.xpathPrefix = xpathPrefix;
		this.setName("HybridSearcher");
	}


	@Override
	public void run() {
		
		if (listener != null) {
			listener.onStarted(this);
		}

		// Strips an "xpath=" prefix, so "xpath=//a" with web key "xpath" yields the locator
		// "xpath=//a". When a project is present, the value is also translated by its language
		// properties.
		String xpath = target.getWebValue();
		if (xpath!=null && xpath.startsWith("xpath=")) {
			xpath = xpath.substring("xpath=".length());
		}
		String targetValue = target.getWebKey();
		if (project!=null) {
			xpath = project.getLanguageProperties().translate(xpath);
		}

		String locator = targetValue + "=" +xpath;
		
		if (countOnly) {
			try {
				// Any error other than NullPointerException is swallowed here, leaving the count
				// and found flag unchanged.
				int count = agent.getElementCountInt("WEB", locator, rect);
				state.ocrLast = count;
				state.linkedFound = true;
			} catch (NullPointerException t) {
				state.text = "Instrumentation off";
				searchEnabled=false;
			} catch (Throwable t) {
				// ignored
			}
		} else { // search for a specific index
			try {
				ImageRegion region = (ImageRegion) agent.waitForElementToAppear(
					"WEB", 
					locator,
					index, 
					1,
					null,
					RecognitionMethod.WEB,
					false,
					null, 
					false,
					checkVisible, excludeRect)
					.get("pos");
					
				// The region is read from the "pos" entry of the driver's result; a missing entry
				// marks the element as not found.
				if (region != null) {
					state.linkedRegion = region;
					state.linkedFound = true;
					state.ocrLast = 1;
				} else {
					state.linkedFound = false;
				}
			} catch (NullPointerException t) {
				state.text = "Instrumentation off";
				searchEnabled=false;
			} catch (Throwable t) {
					// The error message lands in state.text, which selects the error variant of
					// the debug log line below.
					state.text = t.getMessage();
			}
		}
		if (state.text != null) {
			Log4jConfigurator.getLogger(getClass()).debug("Native finish with error: " + state.text);
		} else {
			Log4jConfigurator.getLogger(getClass()).debug("Native finish");
		}
		if (listener != null) {
			listener.onFinished(this, state);
		}
	}
}
