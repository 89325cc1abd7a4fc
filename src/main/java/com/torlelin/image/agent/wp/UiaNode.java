/*
 * Builds one dump-tree node from a UI Automation XML element and, recursively, nodes for all its
 * element children. Construction triggers layoutFromUia, which reads the element's attributes and
 * derives the class and bounds. It stores them as properties, then builds child nodes that share
 * the same root and controller. The inherited init flag makes the layout run only once per node
 * after it completes.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpPropertyBuilder;
import com.torlelin.image.agent.qtpaddin.TestableFactory;

import java.awt.Rectangle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WP dump node built from a UI Automation element tree.
 */
class UiaNode extends WPNode {
	
	/**
	 * Root constructor: the node becomes its own root, and that root is handed down to every
	 * descendant.
	 */
	UiaNode(Element element, WPScreenController context, String title) {
		super(null, element, context, null, title);
		this.root = this;
		layoutFromUia(); //has to init itself on construction
	}
	
	UiaNode(DumpNode parent, Element element,
			WPScreenController context, DumpNode root, String title) {
		super(parent, element, context, root, title);
		layoutFromUia(); //has to init itself on construction
	}
	
	@Override
	public void init() {
		layoutFromUia();
	}
	
	/**
	 * With no element it returns without setting init, so later calls simply return again.
	 */
	private void layoutFromUia() {
		if (init)
			return;
		if (element == null)
			return; //for safety
		
		init(element.getTagName());
		setAutomator(true);
		
		//Get a bunch of stuff
		String className = element.getTagName();
	    String automation = element.getAttribute("AutomationId");
	    String isSelected = element.getAttribute("SelectionItemPatternIdentifiers.IsSelected");
	    String boundsRect = element.getAttribute("BoundingRectangle");
	    String eName = element.getAttribute("Name");
	    String digitLocation = element.getAttribute("ClickablePoint");
	    String eventName = element.getAttribute("ClassName");

	    
	    ////Find base class
	    //	  Priority to automation
		if (className.equals("Custom")) {
			// DOM getAttribute gives an empty string for a missing attribute, so the length check
			// decides whether a Custom element keeps its tag name.
			if (automation != null && automation.length() != 0)
				className = automation;
		}
		String baseClass = className;

	    ////Bounds
		int x = 0, y = 0;
		int width = 0, height = 0;
	    //normal: read bounds
	    if (boundsRect != null && !boundsRect.isEmpty()) {
		    // Missing or unparsable bounds leave a zero rectangle at the origin, and the int casts
		    // truncate fractions, e.g. 20.5 becomes 20.
		    String[] rect = parseRectangle(boundsRect);
		    if (rect != null) {
		        x = (int) Double.parseDouble(rect[0]);
		        y = (int) Double.parseDouble(rect[1]);
		        width = (int) Double.parseDouble(rect[2]);
		        height = (int) Double.parseDouble(rect[3]);		        
		    }
	    }
	    bounds = new Rectangle(x, y, width, height);
	    
	    ////Create Props
		putProperty(NAME_KEY, new DumpPropertyBuilder().setType(NAME_KEY)
				.setValue(eName).build(), false);
		// These, like the name above, pass false, so an empty attribute value is still stored;
		// only the three properties passed true further down are dropped when empty.
		putProperty(CLASS_KEY, new DumpPropertyBuilder().setType(CLASS_KEY)
				.setValue(className).setEnabled(false).build(), false);
		putProperty("baseClass", new DumpPropertyBuilder().setType("baseClass").setValue(baseClass)
				.setEnabled(false).build(), false);
		putProperty("AutomationId", new DumpPropertyBuilder()
						.setType("AutomationId").setValue(automation)
						.setEnabled(false).build(), false);
		putProperty(X_KEY, new DumpPropertyBuilder().setType(X_KEY)
				.setValue(String.valueOf(x)).build(), false);
		putProperty(Y_KEY, new DumpPropertyBuilder().setType(Y_KEY)
				.setValue(String.valueOf(y)).build(), false);
		putProperty(HEIGHT_KEY, new DumpPropertyBuilder().setType(HEIGHT_KEY)
				.setValue(String.valueOf(height)).build(), false);
		putProperty(WIDTH_KEY, new DumpPropertyBuilder().setType(WIDTH_KEY)
				.setValue(String.valueOf(width)).build(), false);

		putProperty("IsSelected", new DumpPropertyBuilder().setType("IsSelected").setValue(isSelected).build(), true);
		putProperty("top", new DumpPropertyBuilder().setType("top").setValue(digitLocation).build(), true);
		putProperty("ClassName", new DumpPropertyBuilder().setType("ClassName").setValue(eventName).build(), true);
		// Kept as the raw attribute text, braces and name prefixes included.
		setBounds(boundsRect);
		
        ////Children
		NodeList list = element.getChildNodes();
		
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child instanceof Element) {
				// Each child gets this node as parent and the shared root; an application-bar
				// child takes the root under it instead of joining children, and an invisible
				// child is dropped.
				WPNode node = new UiaNode(this, (Element) child, context, root, null);
				if (node.isApplicationBar) {
					root.setParent(node);
				} else if (node.visible) {
					children.add(node);
				}
			}
		}
	    
		// In automation mode, expose the testable class name
		if (StudioConfig.automationMode)
		    properties.put("micclass", new DumpPropertyBuilder().setType("micclass").
		            setValue(TestableFactory.getMClass(this).getSimpleName()).setEnabled(false).build());
		
		init = true;
	}
	
	/**
	 * Drops the first and last character, splits into four parts on semicolons or else on commas,
	 * turns decimal commas into dots and cuts each part after its '='. Example:
	 * "{X=10;Y=20,5;Width=100;Height=50}" gives 10, 20.5, 100, 50. A part without '=' is kept
	 * whole, and any other part count returns null.
	 */
	private String[] parseRectangle(String bounds) {
		if (bounds == null)
			return null;
		String clean = bounds.substring(1, bounds.length() - 1);
		
		String dSemiColons[] = clean.split(";");
		if (dSemiColons == null || (dSemiColons.length != 4)) {
			String dCommas[] = clean.split(",");
			if (dCommas == null || (dCommas.length != 4))
				return null;
			dSemiColons = dCommas;
		}
		
		for (int i = 0; i < dSemiColons.length; i++) {
			dSemiColons[i] = dSemiColons[i].replaceAll(",", ".");
		}
		
		//Strip the "name=" prefix of each part
		for (int i = 0; i < dSemiColons.length; i++) {
			int ind = dSemiColons[i].indexOf('=') + 1;
			dSemiColons[i] = dSemiColons[i].substring(ind);
		}
		
		return dSemiColons;
	}
}
