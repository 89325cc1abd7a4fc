/*
 * Holds an XCTest element tree read from JSON and converts it into UIElement form. getAsUIElement
 * recurses over subviews, so one call converts the whole tree. Name, label and text are picked
 * from several source fields in a fixed order. Visibility becomes the "0" or "1" string that
 * UIElement.isHidden reads. The fields classes, checked, isEnabled and visibleFrame are not
 * carried over, and the result's isEnabled is always set to 1.
 */
package com.torlelin.image.agent.appiphone.uinative;

import com.google.gson.annotations.SerializedName;

public class XCTestUIElement {

	@SerializedName("class")
	public String clazz = null;
	public String[] classes;
	public XCTestUIElement[] subviews;
	public String text = null;

	public String label = null;

	public String accessibilityLabel = null;
	public boolean checked = false;
	public String placeholder = null;
	public String value = null;
	public boolean isEnabled = true;
	public boolean visible = true;
	public String knownSuperClass = null;
	public String description = null;
	public String xcElementType = null;

	public AccessibilityFrame accessibilityFrame;

	public AccessibilityFrame visibleFrame;

	public UIElement getAsUIElement() {
		UIElement fromXCTest = new UIElement();
		// The frame object is shared by reference between both elements, not copied.
		fromXCTest.accessibilityFrame = accessibilityFrame;
		fromXCTest.isAutomator = true;
		fromXCTest.isEnabled = 1;
		fromXCTest.accessibilityLabel = accessibilityLabel;
		fromXCTest.xcElementType = xcElementType;
		fromXCTest.name = decideOnName();
		fromXCTest.label = decideOnLabel();
		fromXCTest.value = value;
		fromXCTest.placeholder = placeholder;
		fromXCTest.isHidden = visible ? "0" : "1";
		fromXCTest.knownSuperClass = knownSuperClass;
		// clazz becomes the name of the enum constant that fromAttributes picks from description,
		// superclass and class.
		fromXCTest.clazz = IosElementType.fromAttributes(description, knownSuperClass, clazz).name();
		// Text is decided from the class computed just above, before any placeholder override.
		fromXCTest.text = decideText(fromXCTest.clazz, fromXCTest.xcElementType, fromXCTest.value, fromXCTest.label, text);

		// Any non-null placeholder forces the text field class, even if the type lookup chose
		// another.
		if (placeholder != null) {
			fromXCTest.clazz = IosElementType.UIATextField.name();
		}
		if (subviews != null) {
			UIElement[] subelements = new UIElement[subviews.length];
			for (int i = 0; i < subviews.length; i++) {
				subelements[i] = subviews[i].getAsUIElement();
			}
			fromXCTest.subviews = subelements;
		}
		return fromXCTest;
	}

	private static String decideText(String clazz, String xcElementType, String value, String label, String text) {
		// For example, type XCUIElementTypeTextField with value "abc" and label "Email" yields
		// "abc", while a button with label "OK" yields "OK". A text field with null value falls
		// through to label, then text.
		boolean isTextField = (xcElementType != null && xcElementType.contains("TextField")) || (clazz != null && clazz.contains("TextField"));
		if (isTextField && value != null) {
			return value;
		}
		if (label != null) {
			return label;
		}
		return text;
	}

	/**
	 * Name falls back to text, while decideOnLabel below falls back to value instead.
	 */
	private String decideOnName() {
		if (label != null) {
			return label;
		}
		if (accessibilityLabel != null) {
			return accessibilityLabel;
		}
		if (text != null) {
			return text;
		}
		return null;
	}

	private String decideOnLabel() {
		if (label != null) {
			return label;
		}
		if (accessibilityLabel != null) {
			return accessibilityLabel;
		}
		if (value != null) {
			return value;
		}
		return null;
	}

	@Override
	public String toString() {
		return toString(0);
	}

	public String toString(int depth) {
		String padding = "";
		for (int i = 0; i < depth; i++) {
			padding += " ";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(padding).append("clazz: ").append(clazz).append("\n");
		sb.append(padding).append("accessibilityLabel: ").append(accessibilityLabel).append("\n");
		// This class has no identifier, tag or title fields, so those lines print with nothing
		// after the colon.
		sb.append(padding).append("accessibilityIdentifier: ").append("\n");
		sb.append(padding).append("tag: ").append("\n");
		sb.append(padding).append("title: ").append("\n");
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
		if (subviews != null) {
			for (XCTestUIElement elem : subviews) {
				sb.append(padding).append("subviews:").append("\n");
				sb.append(elem.toString(depth + 4)).append("\n");
			}
		}
		return sb.toString();
	}
}
