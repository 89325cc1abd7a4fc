package com.torlelin.device.dump;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One node of a UI Automator hierarchy, as AndroidAutomatorDumpNode reads it.
 */
@Getter
public class AndroidAutomatorNode {
	private String clazz;
	private String bounds;
	private String id;
	private String text;
	private String contentDesc;
	private String packageName;
	private String knownSuperClass;
	private int index;
	private boolean enabled;
	private boolean checkable;
	private boolean checked;
	private boolean focusable;
	private boolean focused;
	private boolean visibleToUser;
	private boolean clickable;
	private boolean longClickable;
	private boolean password;
	private boolean scrollable;
	private boolean selected;
	private AndroidAutomatorNode[] child;

	/**
	 * The node of an element of UIAutomator's window hierarchy XML ("hierarchy" or "node"), with
	 * its child nodes. A missing visible-to-user attribute counts as visible.
	 */
	public static AndroidAutomatorNode fromXml(Element element) {
		AndroidAutomatorNode node = new AndroidAutomatorNode();
		// Absent attributes stay null here, since DOM getAttribute returns an empty string for
		// them.
		node.clazz = attribute(element, "class");
		node.bounds = attribute(element, "bounds");
		node.id = attribute(element, "resource-id");
		node.text = attribute(element, "text");
		node.contentDesc = attribute(element, "content-desc");
		node.packageName = attribute(element, "package");
		// A missing index is 0; a non-numeric one throws NumberFormatException.
		node.index = element.hasAttribute("index") ? Integer.parseInt(element.getAttribute("index")) : 0;
		// Only the exact text true sets a flag; a missing or any other value leaves it false.
		node.enabled = "true".equals(element.getAttribute("enabled"));
		node.checkable = "true".equals(element.getAttribute("checkable"));
		node.checked = "true".equals(element.getAttribute("checked"));
		node.focusable = "true".equals(element.getAttribute("focusable"));
		node.focused = "true".equals(element.getAttribute("focused"));
		// Inverted test: only an explicit false hides the node, so dumps without this attribute
		// count every node visible.
		node.visibleToUser = !"false".equals(element.getAttribute("visible-to-user"));
		node.clickable = "true".equals(element.getAttribute("clickable"));
		node.longClickable = "true".equals(element.getAttribute("long-clickable"));
		node.password = "true".equals(element.getAttribute("password"));
		node.scrollable = "true".equals(element.getAttribute("scrollable"));
		node.selected = "true".equals(element.getAttribute("selected"));
		List<AndroidAutomatorNode> children = new ArrayList<>();
		// Only direct child elements named node become children; text and other elements are
		// skipped. Recursion goes as deep as the XML.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "node".equals(n.getNodeName())) {
				children.add(fromXml((Element) n));
			}
		}
		// A leaf gets an empty array, never null.
		node.child = children.toArray(new AndroidAutomatorNode[0]);
		return node;
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
