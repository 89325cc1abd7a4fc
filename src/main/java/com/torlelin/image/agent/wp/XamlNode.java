/*
 * Builds one dump-tree node from a XAML element and, recursively, its visible element children.
 * Construction runs layoutFromXaml, which derives a base class, applies visibility rules that can
 * drop the node, works out bounds, stores properties and then builds the children. Layout also
 * reads and updates the shared screen controller. Pivot and Panorama nodes register as display and
 * current page, their items advance that page's item index, and application-bar menu items take
 * successive x positions, so nodes are laid out in document order from the root.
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
 * WP dump node built from a XAML element tree.
 */
class XamlNode extends WPNode {
	
	XamlNode(Element element, WPScreenController context, String title) {
		super(null, element, context, null, title);
		this.root = this;
		layoutFromXaml(); //has to init itself on construction
	}
	
	XamlNode(DumpNode parent, Element element,
				WPScreenController context, DumpNode root, String title) {
		super(parent, element, context, root, title);
		layoutFromXaml(); //has to init itself on construction
	}
	
	@Override
	public void init() {
		layoutFromXaml();
	}
	
	/**
	 * Makes this node a child of the given node and also inserts that node as this node's first
	 * child; it does nothing when the child list or the node is null.
	 */
	public void addChild2(DumpNode node) {
		if (children == null || node == null)
			return;

		node.addChild(this);
		children.add(0, node);
		expand();
	}
	
	private void layoutFromXaml() {
		if (init)
			return;
		if (element == null)
			return; //for safety
		
		String className = element.getTagName();
		init(className);
		
		//Get a bunch of stuff
	    String nativeBaseType = element.getAttribute("et:nativeBaseType");
	    String IsHitTestVisible = element.getAttribute("IsHitTestVisible");
	    String Visibility = element.getAttribute("Visibility");
	    String x_Name = element.getAttribute("x:Name");
	    String Content = element.getAttribute("Content");
	    // Runs before any visibility check, so it happens even for nodes that are dropped later.
	    setActivity(Content);
	    String Text = element.getAttribute("Text");
	    String screenRect = element.getAttribute("et:screenRect");
	    String SelectedIndex = element.getAttribute("SelectedIndex");
	    String boundEvents = element.getAttribute("et:boundEvents");
		String ViewportHeight = element.getAttribute("ViewportHeight");
		String VerticalOffset = element.getAttribute("VerticalOffset");
		String IsSelected = element.getAttribute("IsSelected");

	    ////Find base class
		String baseClass = WPControlTypes.toShortControlName(nativeBaseType);
		if (baseClass == null || baseClass.length() == 0)
			baseClass = className;
		
		////Fix scale and index
		if ("Panorama".equals(baseClass)) {
			int index = 0;
			// An absent SelectedIndex reads as an empty string and fails to parse, so the scale
			// index stays 0.
			try {
				index = Integer.parseInt(SelectedIndex);
			} catch (Exception e) {
				;
			}
			context.setScale(index);
		}
		
		// Counts pivot items on the registered display page before the visibility checks, so
		// hidden items are counted too.
		if ("PivotItem".equals(baseClass) && context.getDisplayPage() != null) {
			context.getDisplayPage().setItemIndex(context.getDisplayPage().getItemIndex() + 1);
		}
		
		if ("PanoramaItem".equals(baseClass) && context.getCurrentPage() != null) {
			// A collapsed item's position is recorded before the count advances, so the first item
			// has index 0.
			if ("Collapsed".equalsIgnoreCase(Visibility))
				context.getCurrentPage().hiddenIndexes.add(context.getCurrentPage().getItemIndex());			
			context.getCurrentPage().setItemIndex(context.getCurrentPage().getItemIndex() + 1);
			
			// An item is kept only when view width equals view height, and either way width is
			// then set to height + 1. With both at 480 the item stays and width becomes 481, so a
			// next item that reads 481 against 480 is dropped.
			if (context.getViewWidth() != context.getViewHeight()) {
				context.setViewWidth(context.getViewHeight() + 1);
				visible = false;
				return;
			}
			context.setViewWidth(context.getViewHeight() + 1);
		}

		////Check visibility
		//  PivotItem: can't click
		if ("PivotItem".equalsIgnoreCase(baseClass) && "False".equals(IsHitTestVisible)) {
			visible = false;
			return;
		}
		//  Collapsed
		if ("Collapsed".equalsIgnoreCase(Visibility)) {
			visible = false;
			return;
		}
		//  Children of value controls are hidden
		isContainerType = WPControlTypes.isValueControl(baseClass);
		// A node directly under a value control is dropped, and because dropped nodes return
		// before building children, nothing below it is built.
		WPNode parentNode = (WPNode) parent;
		if (parentNode != null) {
			if (parentNode.isContainerType) {
				visible = false;
				return;
			}
		}
		//  ListPickerItem: Under ListPicker, check against selectedItem
		if ("ListPicker".equals(baseClass)) {
			selectedItem = element.getAttribute("SelectedItem");
			pickerMode = element.getAttribute("ListPickerMode");
		}
		if ("ListPickerItem".equals(baseClass)) {
			WPNode listPicker = findAncestorByBaseClass("ListPicker");
			// An item stays only when its Content equals the picker's selected item or the picker
			// mode is Expanded; with no ListPicker ancestor it is always dropped.
			if ((listPicker == null || listPicker.selectedItem == null || !listPicker.selectedItem.equals(Content))
					&& (listPicker == null || listPicker.pickerMode == null || !listPicker.pickerMode.equals("Expanded"))) {
				visible = false;
				return;
			}
		}

		////Bounds
		int x = 0, y = 0;
		int width = 0, height = 0;
	    // An application bar does not join its parent's children; the parent's loop moves the root
	    // under it instead.
	    if (className.equals("ApplicationBar")) {
	        isApplicationBar = true;
	    }
			    
	    //Check Bounds
	    if ((className.equals("ApplicationBarMenuItem"))
	    		|| (className.equals("MessageBox"))
	    		|| (className.equals("et:Popup"))
	            || (className.equals("ApplicationBar.MenuItems"))) {

	        //have custom bounds
	        if ((className.equals("ApplicationBarIconButton")) || (className.equals("ApplicationBarMenuItem"))) {
	            // Menu items line up 30 pixels above the screen bottom, 30 pixels apart, with the
	            // controller's pivot index as the running x. With index 0 and height 800, the
	            // first sits at (0, 770) and the next at (30, 770).
	            x = context.getPivotIndex();
	            y = (int) context.getScreenSize().getHeight() - 30;
	            width = 20;
	            height = 20;
	            context.setPivotIndex(context.getPivotIndex() + 30);
	        } //calc for other
	        else if (className.equals("MessageBox") || className.equals("et:Popup")) {
	            String[] rect = parseBounds(screenRect);
	            // Dialogs are inset by 10 and take the screen width minus 20, e.g. 460 on a
	            // 480-wide screen. Their height is the fourth bounds part or 300, and their text
	            // comes from the lowercase text attribute.
	            x = 10;
	            y = 10;
	            width = (int) context.getScreenSize().getWidth() - 20;
	            if (rect == null || rect[3] == null)
	                height = 300;
	            else
	            	height = (int) Double.parseDouble(rect[3]);
	
	            Text = element.getAttribute("text");
	        }
	    } else { //normal: read bounds
	        String[] rect = parseBounds(screenRect);
	        // Returning here leaves visible true, so the parent still adds this node, but without
	        // properties or children.
	        if (rect == null)
	            return;

	        x = (int) Double.parseDouble(rect[0]);
	        y = (int) Double.parseDouble(rect[1]);
	        width = (int) Double.parseDouble(rect[2]);
	        height = (int) Double.parseDouble(rect[3]);
	    }
	    // ApplicationBar.MenuItems matches neither inner branch and keeps a zero rectangle at the
	    // origin.
	    bounds = new Rectangle(x, y, width, height);
	    
	    ////Picker
		selectedIndex = SelectedIndex;
		if ("ListBoxItem".equalsIgnoreCase(baseClass)) {
			Rectangle fromParentRect = findAncestorRect();
			if (fromParentRect != null) {
				// An item lying wholly outside the nearest ancestor's list bounds is dropped.
				if (!(fromParentRect.contains(bounds)) && !(fromParentRect.intersects(bounds))) {
					visible = false;
					return;
				}
			}
		}

		////Selectable + Text/Content
	    if (WPControlTypes.isSelectableControl(baseClass)) {
	        if (Text == null || Text.isEmpty())
	            Text = Content;
	    }

	    ////Create Props
		putProperty("content", new DumpPropertyBuilder().setType("content")
				.setValue(Content).build(), false);
		putProperty("text", new DumpPropertyBuilder().setType("text")
				.setValue(Text).build(), false);
		putProperty(NAME_KEY, new DumpPropertyBuilder().setType(NAME_KEY)
				.setValue(x_Name).build(), false);
		putProperty(CLASS_KEY, new DumpPropertyBuilder().setType(CLASS_KEY)
				.setValue(className).setEnabled(false).build(), false);
		putProperty("baseClass", new DumpPropertyBuilder()
				.setType("baseClass").setValue(baseClass).setEnabled(false)
				.setSearchable(false).build(), false);
		putProperty("event",
				new DumpPropertyBuilder().setType("event")
						.setValue(boundEvents).setEnabled(false)
						.setSearchable(false).build(), false);
		putProperty(X_KEY, new DumpPropertyBuilder().setType(X_KEY)
				.setValue(String.valueOf(x)).build(), false);
		putProperty(Y_KEY, new DumpPropertyBuilder().setType(Y_KEY)
				.setValue(String.valueOf(y)).build(), false);
		putProperty(HEIGHT_KEY, new DumpPropertyBuilder().setType(HEIGHT_KEY)
				.setValue(String.valueOf(height)).build(), false);
		putProperty(WIDTH_KEY, new DumpPropertyBuilder().setType(WIDTH_KEY)
				.setValue(String.valueOf(width)).build(), false);

		// String.valueOf leaves the attribute text unchanged; unlike the properties above, these
		// three are skipped when empty.
		putProperty("ViewportHeight", new DumpPropertyBuilder().setType("ViewportHeight").setValue(String.valueOf(ViewportHeight)).build(), true);
		putProperty("VerticalOffset", new DumpPropertyBuilder().setType("VerticalOffset").setValue(String.valueOf(VerticalOffset)).build(), true);
		putProperty("IsSelected", new DumpPropertyBuilder().setType("IsSelected").setValue(IsSelected).build(), true);
		setBounds(screenRect);

	    // Register Pivot/Panorama containers with the controller
	    if ("Pivot".equals(baseClass)) {
	    	// Registered before the children are built, so PivotItem and PanoramaItem descendants
	    	// update this node's counters; ListBox bounds below are likewise set before
	    	// ListBoxItem children look them up.
	    	context.setDisplayPage(this);
	    }
	    if ("Panorama".equals(baseClass)) {
	    	context.setCurrentPage(this);
	    }
	    
	    if ("ListBox".equals(baseClass)) {
	    	listBounds = this.bounds;
	    }
		
        ////Children
		NodeList list = element.getChildNodes();
		
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child instanceof Element) {
				// Children share this node's root; an application-bar child moves the root under
				// it, and only visible children join this node.
				WPNode node = new XamlNode(this, (Element) child, context, root, null);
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
		
		// Reached only when no visibility or bounds rule returned early; a node that returned
		// early stays uninitialised, so a later init call runs its layout again.
		init = true;
	}
}
