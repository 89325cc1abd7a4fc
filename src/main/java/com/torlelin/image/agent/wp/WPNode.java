/*
 * Base for dump-tree nodes parsed from a device's XML. It holds the source element, the shared
 * screen controller, the root used to attach an application bar, and per-node state that
 * subclasses read during layout, such as visibility, picker selection and list bounds. Property
 * keys switch to automation-mode names, and lookups by the plain class and name keys are mapped to
 * match. Bounds are kept as raw attribute text and parsed on demand, and the ancestor helpers
 * search upward through the parent chain.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.device.dump.DumpPropertyBuilder;
import com.torlelin.dumptree.DumpTreeNode;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;

import org.w3c.dom.Element;

/**
 * WP dump node: protected constructor and common fields/props
 */
public abstract class WPNode extends DumpTreeNode {

    /**
     * Chosen once when the class is initialised, so a later change to the automation flag does not
     * rename these keys.
     */
    public static final String CLASS_KEY = StudioConfig.automationMode ? "wp_class" : "class";
    public static final String NAME_KEY = StudioConfig.automationMode ? "identifier" : "name";
    public static final String X_KEY = StudioConfig.automationMode ? "dev_x" : "x";
    public static final String Y_KEY = StudioConfig.automationMode ? "dev_y" : "y";
    public static final String HEIGHT_KEY = StudioConfig.automationMode ? "dev_height" : "height";
    public static final String WIDTH_KEY = StudioConfig.automationMode ? "dev_width" : "width";
    
	//Common Fields
	
    /**
     * root DumpNode : To attach the Application Bar, if one exists.
     */
	protected DumpNode root = null;

	//XamlNode Fields
	
	/**
	 * Source XML element of this node.
	 */
	protected Element element = null;
	
	protected WPScreenController context = null;
	private String rawBounds = null;
	
	protected boolean isApplicationBar = false;
	protected boolean visible = true;
	protected boolean isContainerType = false;
	
	// Picker
	protected String selectedItem = null;
	protected String pickerMode = null;
	
	protected String selectedIndex = null;
	private int itemIndex;
	protected HashSet<Integer> hiddenIndexes = new HashSet<Integer>();
	protected Rectangle listBounds = null;
	
	//Constructor

	protected WPNode(DumpNode parent, Element element,
			WPScreenController context, DumpNode root, String title) {
		super(parent, title);
		this.element = element;
		this.context = context;
		this.root = root;
	}

	@Override
	public String getPropertyValue(String name) {
		// Only "class" and "name" are remapped; other plain names such as "x" are looked up
		// unchanged and do not find the dev_-prefixed keys stored in automation mode.
		if (StudioConfig.automationMode)
			switch(name) {
				case "class":		name = "wp_class";	break;
				case "name":		name = "identifier";	break;
			}
		
		if (properties.containsKey(name))
			return ((DumpProperty) properties.get(name)).getValue();

		return null;
	}

	public String getSelectedIndex() {
		return selectedIndex;
	}

	public int getItemIndex() {
		return itemIndex;
	}

	public void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
	}
	
	public String getBounds2() {
		return rawBounds;
	}

	public void setBounds(String rawBounds) {
		this.rawBounds = rawBounds;
	}
	
	public HashSet<Integer> getHiddenIndexes() {
		return hiddenIndexes;
	}
	
	/**
	 * Returns null when the stored text is null or does not split into four parts, and a
	 * non-numeric part makes parseDouble throw.
	 */
	public Rectangle2D.Double getBoundsRect() {
		String[] rect = parseBounds(rawBounds);
		if (rect == null)
			return null;
		double x = Double.parseDouble(rect[0]);
		double y = Double.parseDouble(rect[1]);
		double width = Double.parseDouble(rect[2]);
		double height = Double.parseDouble(rect[3]);
		return new Rectangle2D.Double(x, y, width, height);
	}
	
	/**
	 * Recurses only into WPNode children, so other child types and their subtrees are not marked.
	 */
	public void hide() {
		putProperty("hidden", new DumpPropertyBuilder().setType("hidden")
				.setValue("true").build(), false);
		for (DumpNode child : getChildren())
			if (child instanceof WPNode)
				((WPNode)child).hide();
	}
	
	public String getFrameworkId() {
		return element.getAttribute("FrameworkId");
	}
	
	//Node Methods
	
	/**
	 * Stores the property unless its value is null, or empty when ignoreIfEmpty is set.
	 */
	protected void putProperty(String key,
			DumpProperty newProperty, boolean ignoreIfEmpty) {
		if ((newProperty.getValue() == null)
				|| (ignoreIfEmpty && newProperty.getValue().isEmpty())) {
			return;
		}

		// expand is called after each stored property, not once per node.
		properties.put(key, newProperty);
		expand();
	}
	
	/**
	 * Splits on semicolons, or on commas when that does not give four parts, then turns the
	 * remaining commas into dots: "1,5;2;30;40" gives 1.5, 2, 30, 40, while "1,2,30,40" gives 1,
	 * 2, 30, 40. Brackets and name= prefixes are not removed.
	 */
	protected String[] parseBounds(String bounds) {
		if (bounds == null)
			return null;
		String dSemiColons[] = bounds.split(";");
		if (dSemiColons == null || (dSemiColons.length != 4)) {
			String dCommas[] = bounds.split(",");
			if (dCommas == null || (dCommas.length != 4))
				return null;
			dSemiColons = dCommas;
		}
		
		for (int i = 0; i < dSemiColons.length; i++) {
			dSemiColons[i] = dSemiColons[i].replaceAll(",", ".");
		}
		
		return dSemiColons;
	}
	
	///Returns the first ancestor with 'baseClass' requested.
	/// Null if no such exist.
	protected WPNode findAncestorByBaseClass(String baseClass) {
		// Each parent is cast to WPNode, so every ancestor up to the top must be one.
		WPNode curr = (WPNode) parent;
		while (curr != null) {
			if (curr.getPropertyValue("baseClass").equals(baseClass))
				return curr;
			curr = (WPNode) curr.parent;
		}
		return null;
	}
	
	protected Rectangle findAncestorRect() {
		WPNode curr = (WPNode) parent;
		while (curr != null) {
			if (curr.listBounds != null)
				return curr.listBounds;
			curr = (WPNode) curr.parent;
		}
		return null;
	}
}
