package com.torlelin.device.dump;

import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface DumpNode extends Cloneable {

	void init();

	void setParent(DumpNode parent);

	void writeXml(Element root, Document doc);

	void setVisible(boolean val);

	void addChild(DumpNode cn);

	void setOrder(int j);

	void setSelected(boolean b);

	void expand();

	void collapse();

	boolean isWeb();

	boolean isEnabled();

	boolean isVisible();

	boolean isClickable();

	boolean isScrollable();

	boolean isEditable();

	boolean isDescendantOf(DumpNode parent);

	boolean matches(DumpNode child, boolean compareAncestry);

	/**
	 * Defaults: not a leaf, and an empty rectangle at 0,0 with zero width and height.
	 */
	default boolean isLeaf() {
		return false;
	}

	default Rectangle getBounds() {
		return new Rectangle();
	}

	/** A root that only holds the top nodes (hidden in the object spy's tree); none by default. */
	default boolean isVirtualRoot() {
		return false;
	}

	/** A dump is usable when its root holds at least one node. */
	default boolean isValid() {
		List<DumpNode> children = getChildren();
		return children != null && !children.isEmpty();
	}

	String getSource();

	String getActivity();

	String getKnownSuperClass();

	String getPropertyValue(String string);

	List<DumpNode> getChildren();

	LinkedHashMap<String, DumpProperty> getProperties();

	Rectangle getScreenBounds();

	Rectangle getVisibleBounds();

	DumpNode getParent();

	DumpNode getNextSibling();

	DumpNode getPreviousSibling();

	Document getDocument();

	String getNodeName();
}
