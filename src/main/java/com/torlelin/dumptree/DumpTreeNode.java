/*
 * Models one node of a UI dump tree: bounds, properties keyed by type in insertion order, an
 * ordered child list and a parent link. Mutating calls end in expand(), which clears the cached
 * DOM Document here and in every ancestor so getDocument() rebuilds it through DumpWriter.
 * Accessors call init() before reading. writeXml and loadFromXml share one XML layout, and matches
 * compares trees by properties, children and sibling position. DeviceSettings.devMode changes
 * which property keys are read and recorded.
 */
package com.torlelin.dumptree;

import com.torlelin.settings.ProductSettings;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.device.dump.DumpPropertyBuilder;
import com.torlelin.rect.DeviceSettings;
import com.torlelin.rect.RectTransform;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DumpTreeNode implements com.torlelin.device.dump.DumpNode {

	private static Logger _log = Logger.getLogger(DumpTreeNode.class);

	/**
	 * Copied from the parent at construction; the constructor argument counts only when there is
	 * no parent.
	 */
	private String source;

	protected boolean init = false;
	protected LinkedList<com.torlelin.device.dump.DumpNode> children = new LinkedList<>();
    protected Rectangle bounds = null;
	protected Rectangle visibleBounds = null;
    protected com.torlelin.device.dump.DumpNode parent = null;
	/**
	 * Keyed by property type; insertion order sets attribute order in the XML and JSON output, and
	 * re-putting a type keeps its position.
	 */
	protected LinkedHashMap<String, DumpProperty> properties = new LinkedHashMap<>();
	protected boolean web = false;
	protected boolean ignored = false;
	protected boolean visible = true;
	protected boolean busy = false;
	public boolean isAutomator = false;
	protected boolean flagged = false;
	protected String activity = null;
	protected boolean keyboardOpen = false;
	protected Rectangle contentBounds = null;
	protected String knownSuperClass = null;
	protected int order = 0;
	protected RectTransform transform = new NodeTransform(this);
	/**
	 * Cache filled by getDocument; only paths that reach expand reset it.
	 */
	private Document document;

	@Override
	public String getSource() {
		return source;
	}

	public DumpTreeNode copy ()
	{
		DumpTreeNode res = null;
		try {
			// Object.clone is shallow, so Rectangle fields are shared; if clone throws
			// CloneNotSupportedException the trace is printed and null is returned.
			res =  (DumpTreeNode)this.clone();
			// Fresh empty children and properties and no parent keep the copy apart from this
			// node's collections.
			res.children = new LinkedList<>();
			res.parent = null;
			res.properties = new LinkedHashMap<>();
			res.source = source;
			// Drops the Document cache cloned from this node, which described the original
			// subtree.
			res.expand();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return res;
	}

	public void setBounds(Rectangle bounds) {

		this.bounds = bounds;
		// Bounds appear in the cached Document, so every ancestor's cache is cleared too.
		expand();
	}

	/**
	 * Does not add itself to the parent's children; loadFromXml does that itself.
	 */
	public DumpTreeNode(com.torlelin.device.dump.DumpNode parent, String source) {
		this.parent = parent;
		if (parent != null) {
			this.source = parent.getSource();
		} else {
			this.source = source;
		}
	}

    public DumpTreeNode(DumpTreeNode parent, RectTransform transform, String source) {
		this.parent = parent;
		this.transform = transform;
		if (parent != null) {
			this.source = parent.getSource();
		} else {
			this.source = source;
		}
	}

	public void init(String nodeName) {
		// Only in dev mode is a non-null nodeName kept, as a disabled class property that
		// getNodeName later returns.
		if ((DeviceSettings.devMode) && (nodeName != null)) {
			properties.put("class", new DumpPropertyBuilder().setType("class").setValue(nodeName).setEnabled(false)
					.build());
		}
	}

	@Override
	public void init() {
	}

	@Override
	public List<com.torlelin.device.dump.DumpNode> getChildren() {
		init();
		// Read-only view of the live list; collapse swaps in a new list, so views taken earlier
		// keep the old children.
		return Collections.unmodifiableList(children);
	}

	/**
	 * Despite its name, appends the argument to this node's children and leaves the argument's
	 * parent link unchanged. Removing first keeps one entry per equal node and moves a repeat to
	 * the end: [A, B] plus A gives [B, A]. Hidden web views are skipped.
	 */
	@Override
	public void setParent(com.torlelin.device.dump.DumpNode

	parent) {
		if (children != null) {
			if (!isHiddenWebView(parent)) {
				children.remove(parent);
				children.add(parent);
				expand();
			}
		}
	}

	// hidden WKWebView elements are left out of the dump unless the setting turns this off
	protected static boolean isHiddenWebView(com.torlelin.device.dump.DumpNode node) {
		// Exactly "false" turns filtering off; an absent or any other value leaves it on.
		if ("false".equals(ProductSettings.getInstance().getSetting("ios.dump.ignore.hidden.web.view"))) {
			// hidden web view filtering is disabled
			return false;
		}

		// Web elements are never filtered; other nodes are only when their class property names
		// the web view class and hidden is "true" or isEditable is true. knownSuperClass is only
		// logged.
		if (null != node && !(node instanceof DumpWebElement)) {
			DumpProperty cp = node.getProperties().get("class");
			String className = null != cp ? cp.getValue() : null;
			String knownSuperClass = node.getPropertyValue("knownsuperclass");
			String hidden = node.getPropertyValue("hidden");
			if ("WKWebView".equals(className) && (("true".equals(hidden)) || node.isEditable())) {
				_log.debug("ignoring element with class " + className + ", knownSuperClass " + knownSuperClass
						+ ", hidden " + hidden);
				return true;
			}

		}
		return false;
	}

	/**
	 * LinkedList.remove uses equals, which for a DumpTreeNode argument is strict matches, so the
	 * first structurally equal child is removed.
	 */
	public void removeChild(com.torlelin.device.dump.DumpNode node) {
		if (children != null) {
			children.remove(node);
			expand();
		}
	}

	@Override
	public void collapse() {
		children = new LinkedList<>();
		expand();
	}

	@Override
	public LinkedHashMap<String, DumpProperty> getProperties() {
		init();
		return properties;
	}

	@Override
	public Rectangle getScreenBounds() {
		init();
		return bounds;
	}

	@Override
	public com.torlelin.device.dump.DumpNode getParent() {
		init();
		return parent;
	}

	@Override
	public Rectangle getVisibleBounds() {
		init();
		return visibleBounds;
	}

    /**
     * Writes the layout loadFromXml reads: x, y, w, h only when bounds exist, the ignored and web
     * flags, a properties element of type/value pairs and a children element with one node element
     * per child. Visibility, selection, activity and the automator flag are not written.
     */
    @Override
	public void writeXml(org.w3c.dom.Element xmlElement, org.w3c.dom.Document document) {
		init();
		if (bounds != null) {
			xmlElement.setAttribute("x", Integer.toString(bounds.x));
			xmlElement.setAttribute("y", Integer.toString(bounds.y));
			xmlElement.setAttribute("w", Integer.toString(bounds.width));
			xmlElement.setAttribute("h", Integer.toString(bounds.height));
		}
		xmlElement.setAttribute("ignored", Boolean.toString(ignored));
		xmlElement.setAttribute("web", Boolean.toString(web));
		org.w3c.dom.Element propertyElement = document.createElement("properties");
		xmlElement.appendChild(propertyElement);
		for (DumpProperty dumpProperty : properties.values()) {
			org.w3c.dom.Element propElement = document.createElement("property");
			propElement.setAttribute("type", dumpProperty.getType());
			propElement.setAttribute("value", dumpProperty.getValue());
			propertyElement.appendChild(propElement);
		}
		org.w3c.dom.Element childElement = document.createElement("children");
		xmlElement.appendChild(childElement);
		for (com.torlelin.device.dump.DumpNode child : getChildren()) {
			org.w3c.dom.Element entry = document.createElement("node");
			childElement.appendChild(entry);
			child.writeXml(entry, document);
		}
	}

	/**
	 * expand runs first so cached Documents up the chain are dropped.
	 */
	public void loadFromXml(org.w3c.dom.Element xmlElement) {
		expand();
		// Once x is present, y, w and h must be numeric too; a missing attribute reads as an empty
		// string and parseInt throws NumberFormatException.
		if (xmlElement.hasAttribute("x")) {
			bounds = new Rectangle(Integer.parseInt(xmlElement.getAttribute("x")),
					Integer.parseInt(xmlElement.getAttribute("y")), Integer.parseInt(xmlElement.getAttribute("w")),
					Integer.parseInt(xmlElement.getAttribute("h")));
		}
		web = "true".equals(xmlElement.getAttribute("web"));
		ignored = "true".equals(xmlElement.getAttribute("ignored"));
		// getElementsByTagName searches all descendants in document order; writeXml puts this
		// element's properties before its children, so item(0) is its own block.
		NodeList propsElement = xmlElement.getElementsByTagName("properties");
		if (propsElement.getLength() > 0) {
			NodeList propList = propsElement.item(0).getChildNodes();
			for (int i = 0; i < propList.getLength(); i++) {
				org.w3c.dom.Node node = propList.item(i);
				if (node instanceof org.w3c.dom.Element) {
					Element propElement = (Element) node;
					DumpProperty prop = new DumpPropertyBuilder().setType(propElement.getAttribute("type"))
							.setValue(propElement.getAttribute("value")).build();
					// A repeated type replaces the value but keeps its first position.
					properties.put(prop.getType(), prop);
				}
			}
		}
		NodeList childrenElement = xmlElement.getElementsByTagName("children");
		if (childrenElement.getLength() > 0) {
			NodeList childrenList = childrenElement.item(0).getChildNodes();
			for (int i = 0; i < childrenList.getLength(); i++) {
				org.w3c.dom.Node node = childrenList.item(i);
				if (node instanceof org.w3c.dom.Element) {
					org.w3c.dom.Element childElement = (org.w3c.dom.Element) node;
					if (childElement.getTagName().equals("node")) {
						// Built with this node as parent, so it inherits source, and loaded fully
						// before the hidden-web-view check, which reads its properties; filtered
						// children are dropped.
						DumpTreeNode childObject = new DumpTreeNode(this, null);
						childObject.loadFromXml(childElement);
						if (!isHiddenWebView(childObject)) {
							children.add(childObject);
						}
					}
				}
			}
		}
	}

	@Override
	public String getPropertyValue(String name) {
		// in dev mode the bounds and on-screen keys are looked up under their dev names
		if (DeviceSettings.devMode) {
			// Example: in dev mode, "width" reads the dev_width entry; other names are looked up
			// as given.
			switch (name) {
				case "x":
					name = "dev_x";
					break;
				case "y":
					name = "dev_y";
					break;
				case "width":
					name = "dev_width";
					break;
				case "height":
					name = "dev_height";
					break;
				case "onScreen":
					name = "on_screen";
			}
		}
		if (properties.containsKey(name)) {
			return properties.get(name).getValue();
		}
		return null;
	}

	private Integer getIntProperty(String name, Integer defaultValue) {
		String value = getPropertyValue(name);
		if (value != null) {
			// Non-numeric text throws NumberFormatException; the default applies only when the
			// property is absent.
			return Integer.parseInt(value);
		}
		return defaultValue;
	}

	@Override
	public boolean isWeb() {
		return web;
	}

	public void setWeb(boolean web) {
		this.web = web;
	}

    @Override
	public boolean isEnabled() {
		return ignored;
	}

	public void setIgnored(boolean ignored) {
		this.ignored = ignored;
	}

	@Override
	public String toString() {
		// Returns the first usable label: text not blank after trimming, then non-empty nodeName,
		// hint, html_tag or placeholder, then the last dot-separated part of class ("a.b.Button"
		// gives "Button"), else "Unknown".
		if ((getProperties().containsKey("text")) && (!getPropertyValue("text").trim().isEmpty())) {
			return getPropertyValue("text");

		} else if ((getProperties().containsKey("nodeName")) && (!getPropertyValue("nodeName").isEmpty())) {
			return getPropertyValue("nodeName");
		} else if ((getProperties().containsKey("hint")) && (!getPropertyValue("hint").isEmpty())) {
			return getPropertyValue("hint");
		} else if ((getProperties().containsKey("html_tag")) && (!getPropertyValue("html_tag").isEmpty())) {
			return getPropertyValue("html_tag");
		} else if ((getProperties().containsKey("placeholder")) && (!getPropertyValue("placeholder").isEmpty())) {
			return getPropertyValue("placeholder");
		} else if (getProperties().containsKey("class")) {

			String className = getPropertyValue("class");
			if (className != null)
			{
				String[] parts = className.split("\\.");

				return parts[parts.length - 1];
			} else
				return "Unknown";
		}

		else {
			return "Unknown";
		}
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean selected) {
		this.visible = selected;
		// Applies the flag down the whole subtree, overwriting each descendant's own value.
		for (com.torlelin.device.dump.DumpNode child : this.getChildren()) {
			child.setVisible(selected);
		}
	}

	@Override
	public boolean isClickable() {
		return this.isAutomator;
	}

	public void setAutomator(boolean newValue) {
		this.isAutomator = newValue;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof com.torlelin.device.dump.DumpNode && matches((com.torlelin.device.dump.DumpNode) o, false);
	}

	@Override
	public boolean matches(com.torlelin.device.dump.DumpNode o, boolean loose) {
		if (o == null) {
			return false;
		}

		// Runtime classes must be identical, so a subclass instance never matches a DumpTreeNode.
		if (!o.getClass().equals(this.getClass())) {
			return false;
		}
		if (o == this) {
			return true;
		}

		// Bounds count only in strict mode and only when this node has them.
		if (!loose && bounds != null && !bounds.equals(o.getScreenBounds())) {
			return false;
		}

		// Checked in both directions so a key on one side only fails. Loose mode skips layout and
		// visibility keys: {text: Ok, x: 10} against {text: Ok, x: 12} fails strictly at x but
		// passes loosely.
		for (String key : properties.keySet()) {
			if (!properties.get(key).equals(o.getProperties().get(key))) {
				if (loose) {
					if (key.equals("x") || key.equals("y") || key.equals("dev_x") || key.equals("dev_y")
							|| key.equals("dev_width") || key.equals("dev_height") || key.equals("width")
							|| key.equals("height") || key.equals("hidden") || key.equals("on_screen")
							|| key.equals("onScreen") || key.equals("parentHidden"))
						continue;

				}
				return false;
			}
		}
		for (String key : o.getProperties().keySet()) {

			if (!o.getProperties().get(key).equals(properties.get(key))) {
				if (loose) {
					if (key.equals("x") || key.equals("y") || key.equals("dev_x") || key.equals("dev_y")
							|| key.equals("dev_width") || key.equals("dev_height") || key.equals("width")
							|| key.equals("height") || key.equals("hidden") || key.equals("on_screen")
							|| key.equals("onScreen") || key.equals("parentHidden"))
						continue;
				}
			return false;
		}
	}

		// Children match pairwise by position, recursively with the same looseness.
		if (children.size() != o.getChildren().size()) {
			return false;
		} else {
			for (int i = 0; i < children.size(); i++) {
				if (!(children.get(i)).matches(o.getChildren().get(i), loose)) {
					return false;
				}
			}
		}
		// Both nodes must sit at the same index among their siblings; o must have a parent
		// whenever this node does.
		if (parent != null) {
			int i;
			for (i = 0; i < parent.getChildren().size(); i++) {
				if (parent.getChildren().get(i) == this) {
					break;
				}
			}
			if (i == parent.getChildren().size()) {
				return false;
			}
			if (o.getParent() == null || i >= o.getParent().getChildren().size()
					|| o.getParent().getChildren().get(i) != o) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void addChild(com.torlelin.device.dump.DumpNode dumpViewTree) {
		// Sets this node's parent link to the argument; the child list is untouched.
		parent = dumpViewTree;
	}

	@Override
	public boolean isScrollable() {
		return flagged;
	}

	@Override
	public void setSelected(boolean flagged) {
		this.flagged = flagged;
	}

	/**
	 * Flags the node unless its "top" property is true; when isTopFlag is set,
	 * does the same for all descendants.
	 */
	public static void flagTree(com.torlelin.device.dump.DumpNode node, boolean isTopFlag) {
		// Boolean.parseBoolean gives false for a missing top property, so such nodes are flagged;
		// without isTopFlag only this node is visited.
		if (!Boolean.parseBoolean(node.getPropertyValue("top"))) {
			node.setSelected(true);
		}
		if (isTopFlag) {
			for (com.torlelin.device.dump.DumpNode child : node.getChildren()) {
				flagTree(child, true);
			}
		}
	}

	public static void setFlaggedTree(com.torlelin.device.dump.DumpNode node, boolean flagged) {
		// Unlike flagTree, sets the value on every node regardless of top.
		node.setSelected(flagged);
		for (com.torlelin.device.dump.DumpNode child : node.getChildren()) {
			setFlaggedTree(child, flagged);
		}
	}

	@Override
	public String getActivity() {
		// Takes the nearest ancestor's value and caches it here, so a later setActivity on an
		// ancestor does not reach it; a null result is not kept, so the lookup repeats.
		if ((activity == null) && (getParent() != null)) {
			activity = getParent().getActivity();
		}
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	@Override
	public String getKnownSuperClass() {
		return knownSuperClass;
	}

	@Override
	public void setOrder(int i) {
		order = i;
	}

	@Override
	public boolean isEditable() {
		// True when hidden or parentHidden is "true" in any case, or width or height is zero or
		// less; an absent size defaults to Integer.MAX_VALUE and never counts. Example: width "0"
		// gives true.
		return "true".equalsIgnoreCase(getPropertyValue("hidden"))
				|| "true".equalsIgnoreCase(getPropertyValue("parentHidden"))
				|| getIntProperty("width", Integer.MAX_VALUE) <= 0 || getIntProperty("height", Integer.MAX_VALUE) <= 0;
	}

	@Override
	public com.torlelin.device.dump.DumpNode getNextSibling() {
		// Follows parent links to the top and returns that root; a root returns itself.
		com.torlelin.device.dump.DumpNode last = this, current = last;
		while (current != null) {
			last = current;
			current = current.getParent();
		}
		return last;
	}

	@Override
	public boolean isDescendantOf(com.torlelin.device.dump.DumpNode node) {
		// Strict ancestor test by identity: the node itself gives false.
		com.torlelin.device.dump.DumpNode parent = this;
		while (parent.getParent() != null) {
			parent = parent.getParent();
			if (node == parent) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void expand() {
		// Each ancestor's Document contains this subtree, so the reset recurses up through
		// parent.expand.
		document = null;
		if (parent != null) {
			parent.expand();
		}
	}

	@Override
	public Document getDocument() {
		init();
		if (document == null) {
			document = DumpWriter.toXmlDocument(this, false);
		}
		return document;
	}

	@Override
	public String getNodeName() {
		// Falls back to "node" without a class property; DumpWriter uses it for the root element
		// and for children lacking a name property.
		DumpProperty nodeName = properties.get("class");
		return nodeName != null ? nodeName.getValue() : "node";
	}

	public void setTransform(RectTransform transformator) {
		this.transform = transformator;
	}

	@Override
	public com.torlelin.device.dump.DumpNode getPreviousSibling() {
		// Returns a detached copy with no children or properties, as built by copy.
		return copy();
	}
}
