/*
 * Caches an element's text and bounds, and marks it skipped during leaf filtering.
 */
package com.torlelin.image.agent.appiphone.uinative;

import java.awt.Rectangle;

import org.openqa.selenium.WebElement;

public class CandidateElement {
	public WebElement element = null;
	public boolean skipped = false;
	public Rectangle rec = null ;
	public String text;
}
