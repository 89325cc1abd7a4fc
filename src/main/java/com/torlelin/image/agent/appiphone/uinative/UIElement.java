/*
 * Holds a tree of iOS view attributes, filled from JSON by Gson, with the class key mapped to
 * clazz. It offers a depth-indented text dump and a point hit test. collectElementIn walks the
 * tree depth first and adds each visible element whose accessibility frame contains the point,
 * parents before children. Passing x as -1 collects every visible element that has a full frame. A
 * hidden element, or one without a full frame, ends the walk for its whole subtree.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.google.gson.annotations.SerializedName;

import java.awt.Rectangle;
import java.util.List;

public class UIElement {

	@SerializedName("class")
	public String clazz = null;
	public String knownSuperClass = null;
	public UIElement[] subviews;
	// below attributes may be null all depend on the type of the ui element
	public String accessibilityLabel = null;
	public String accessibilityIdentifier = null;
	public String title = null;
	public String text = null;
	public String currentTitle = null;
	public AccessibilityFrame accessibilityFrame;
	public AccessibilityFrame frame;
	public String isHidden = null;
	public String alpha = null;
	public String isAccessibilityElement = null;
	/**
	 * Integer flags default to -1, which stays in place when the JSON omits them.
	 */
	public int checked = -1;
	public String accessibilityHint = null;
	public String accessibilityValue = null;
	public String value = null;
	public String placeholder = null;
	public IosColor experi_backgroundColor = null;
	public IosColor experi_textColor = null;
	public String tag = null;
	public int isEnabled = -1;
	public int isFirstResponder = -1;


	/**
	 * Set to true by XCTestUIElement when it converts its tree into this form.
	 */
	public boolean isAutomator = false;
	public String xcElementType = null;
	public String name = null;
	public String label = null;

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Each level adds four spaces; for example, a grandchild dumped from depth 0 starts its lines
	 * with eight spaces.
	 */
	public String toString(int depth) {
		String padding = "";
		for (int i = 0; i < depth; i++) {
			padding  += " ";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(padding).append("clazz: ").append(clazz).append("\n");
		sb.append(padding).append("accessibilityLabel: ").append(accessibilityLabel).append("\n");
		sb.append(padding).append("accessibilityIdentifier: ").append(accessibilityIdentifier).append("\n");
		sb.append(padding).append("tag: ").append(tag).append("\n");
		sb.append(padding).append("title: ").append(title).append("\n");
		sb.append(padding).append("text: ").append(text).append("\n");
		if (accessibilityFrame != null) {
			sb.append(padding);
			if (accessibilityFrame.origin != null) {
				sb.append(accessibilityFrame.origin.toString()).append("  ");
			}
			if (accessibilityFrame.size != null) {
				sb.append(accessibilityFrame.size.toString());
			}
			sb.append("\n");
		}
		// The subviews label is printed again before every child, not once per list.
		if (subviews != null) {
			for (UIElement elem : subviews) {
				sb.append(padding).append("subviews:").append("\n");
				sb.append(elem.toString(depth + 4)).append("\n");
			}
		}
		return sb.toString();
	}

	public static void collectElementIn(int x, int y, UIElement currentUIElement, List<UIElement> res) {
		UIElement target = null;
		if (isHidden(currentUIElement)) {
			return;
		}
		if (currentUIElement.accessibilityFrame == null || currentUIElement.accessibilityFrame.origin == null || currentUIElement.accessibilityFrame.size == null) {
			return;
		}
		// Frame values are cut to int, so an origin of 10.7 becomes 10.
		Rectangle currentRect = new Rectangle((int) currentUIElement.accessibilityFrame.origin.x, (int) currentUIElement.accessibilityFrame.origin.y,
		                                      (int) currentUIElement.accessibilityFrame.size.width, (int) currentUIElement.accessibilityFrame.size.height);
		// Rectangle.contains takes the left and top edges but not the right and bottom. For
		// example, a frame at 0,0 sized 100 by 50 contains (0,0) but not (100,10).
		if (x == -1 || currentRect.contains(x, y)) {
			res.add(currentUIElement);
			if (currentUIElement.subviews != null) {
				for (UIElement subview : currentUIElement.subviews) {
					collectElementIn(x, y, subview, res);
				}
			}
		}
	}

	public static boolean isHidden(UIElement currentUIElement) {
		boolean isHidden;
		// isHidden hides on "true" in any case or on "1". alpha hides only on the exact string
		// "0", so "0.0" stays visible.
		isHidden = currentUIElement.isHidden != null && ("true".equalsIgnoreCase(currentUIElement.isHidden) || "1".equals(currentUIElement.isHidden));
		isHidden |= currentUIElement.alpha != null && "0".equalsIgnoreCase(currentUIElement.alpha);
		return isHidden;
	}
}
