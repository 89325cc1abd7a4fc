/*
 * Describes a UI element from a dump tree as a map of locator attributes, its screen bounds, and
 * whether the locator depends on hint or placeholder text. fromPoint resolves the element under a
 * screen point and hands it to fromElement. fromElement tries a generated unique xpath first and
 * falls back to LocatorBuilder when no generator is returned. On either path, every property of
 * the target is then added as an attribute.
 */
package com.torlelin.recorder.locator;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.image.locator.UniqueXPathGenerator;
import com.torlelin.image.locator.XPathFinder;
import com.torlelin.recorder.ElementSelector;
import com.torlelin.recorder.LocatorBuilder;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class ElementLocator {
	private static final Logger _log = Logger.getLogger(ElementLocator.class);
	
	/**
	 * Keeps insertion order; a later put with an existing key, such as a target property named
	 * like the selector key, replaces the value but keeps the key's place.
	 */
	private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private Point position = null;
	private Rectangle bounds = null;
	private boolean hintBased = false;
	private DumpNode searchElement = null;
	private DumpNode context = null;

	public DumpNode getSearchElement() {
		return searchElement;
	}

	/**
	 * Returns null when the finder throws or finds nothing at pt; otherwise the locator also
	 * remembers pt as its position.
	 */
	public static ElementLocator fromPoint(DumpNode context, Point pt) {
		DumpNode[] path = new DumpNode[0];
		try {
			path = ElementFinder.getInstance().findAtPoint(pt, context, true, false);
		} catch (Exception e) {}
		if (path.length < 1)
			return null;
		ElementLocator result = fromElement(context, com.torlelin.image.deviceactions.analyzer.ElementFinder.findElementAt(path, pt, null));
		// position pointer to searched position in dump tree
		result.setPosition(pt);
		return result;
		
	}
	public static ElementLocator fromElement(DumpNode context, DumpNode target) {
		UniqueXPathGenerator newGen = null; 
		try {
			newGen = XPathFinder.getInstance().generateXPath(target);
		} catch (Exception e) {
			_log.error("An error while calculating a unique xpath", e);
		}
		ElementLocator res = new ElementLocator();
		res.context = context;
		// searchElement holds the context while the locator is built and is set to the target only
		// at the end.
		res.searchElement = context;
		res.setBounds(target.getScreenBounds());
		if (newGen != null) {
			String xpath = newGen.getXPath2();
			res.putAttribute("xpath", xpath);
			// An xpath that tests @hint= or @placeholder= marks the locator as hint-based; the
			// fallback below applies the same check to its xpath or key.
			if (xpath != null && (xpath.contains("@hint=") || xpath.contains("@placeholder=")))
				res.hintBased = true;
		} else {
			ElementSelector selector = null;
			try {
				selector = LocatorBuilder.buildLocator(target, context);
			} catch (Exception e) {
				_log.error("An error while calculating the best xpath", e);
			}
			if (selector != null) {
				if (selector.flagged) {
					res.putAttribute("xpath", selector.xpath);
					if (selector.xpath.contains("@hint=") || selector.xpath.contains("@placeholder="))
						res.hintBased = true;
				} else {
					res.putAttribute(selector.key, selector.value);
					if (selector.key.equals("hint") || selector.key.equals("placeholder"))
						res.hintBased = true;
				}
			}
		}
		for (DumpProperty prop : target.getProperties().values())
			res.putAttribute(prop.getType(), prop.getValue());
		res.searchElement = target;
		return res;
	}
	
	public void putAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public LinkedHashMap<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Prefers text over id; a text key present with a null value still returns null without trying
	 * id.
	 */
	public String getLabel() {
		if (attributes.containsKey("text"))
			return attributes.get("text");
		if (attributes.containsKey("id"))
			return attributes.get("id");
		return null;
	}

	public String getXpath() {
		return attributes.get("xpath");
	}

	public Point getPosition() {
		return position;
	}

	public void setPosition(Point position) {
		this.position = position;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}
	
	public boolean isHintBased() {
		return hintBased;
	}

	public DumpNode getContext() {
		return context;
	}

}
