/*
 * Turns a touch point into a coordinate HybridWebElement that holds the point's offset inside the
 * first listed element.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;
import com.torlelin.image.agent.wp.elements.WPElement;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class CoordinateElementLocator {
	public CoordinateElementLocator(Device device, Point clickedPoint, boolean treeMode){
		this.device = device;
		this.touchPoint = clickedPoint;
		this.coordinateMode = treeMode;
	}
	/**
	 * Returns null when no element is found, no touch point is set, or the point lies outside the
	 * element; device must implement WPScreenController or the casts throw.
	 */
	public HybridWebElement toHybridElement(List<WebElement> elements){
		WebElement el = ((WPScreenController)device).findFirstElement(elements);
		if(el==null){
			return null;
		}
		if (touchPoint == null) {
			return null;
		}

		double offsetX = touchPoint.getX() - el.getLocation().x;
		double offsetY = touchPoint.getY() - el.getLocation().y;
		if(!new Rectangle(el.getLocation().x, el.getLocation().y, el.getSize().width, el.getSize().height).
				contains(touchPoint.getX(),touchPoint.getY())){
			return null;
		}
		// Pixel offsets are divided by the element's scale: a touch at (150,300) on an element at
		// (100,200) sized 200x200 with scale 2 gives offsets 50,100, stored as 25,50.
		double scale = ((WPScreenController)device).getScale((WPElement) el);
		
		return new HybridWebElement(device,"coordinate", el, (int)(offsetX/scale), (int)(offsetY/scale), false); 

	}
	
	private boolean coordinateMode;
	private Device device = null;
	private Point touchPoint = null;
	static Logger log = Logger.getLogger(CoordinateElementLocator.class);
	private List<WebElement> elements = null;

}
