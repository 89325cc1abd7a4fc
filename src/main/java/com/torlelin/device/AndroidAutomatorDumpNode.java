/*
 * Turns an AndroidAutomatorNode tree into dump tree nodes. init parses the node's bounds string
 * into a Rectangle and copies the node's attributes into the inherited properties map as built
 * DumpProperty entries. It then creates one child dump node per automator child, passing down the
 * same visible area. Several property keys depend on the static StudioConfig.automationMode flag,
 * and getPropertyValue remaps four plain names in that mode. init runs at most once per node,
 * guarded by the inherited init flag that it sets at the end.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.dump.AndroidAutomatorNode;
import com.torlelin.device.dump.DumpPropertyBuilder;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.image.agent.qtpaddin.TestableFactory;

import java.awt.Rectangle;

public class AndroidAutomatorDumpNode extends DumpTreeNode {
	/**
	 * Screen area used only to derive the onScreen property; every descendant gets the same
	 * reference.
	 */
	private Rectangle visibleArea;
	/**
	 * Source of all properties; when it is null, init returns without filling anything or marking
	 * the node initialized.
	 */
	private AndroidAutomatorNode automatorNode = null;
	/**
	 * Always initializes, so constructing a root node builds and fills its whole subtree at once.
	 */
	public AndroidAutomatorDumpNode(DumpTreeNode m_Parent, AndroidAutomatorNode node, String m_TopControl, Rectangle visibleArea) {
		this(m_Parent, node, true, m_TopControl, visibleArea);
	}

	private AndroidAutomatorDumpNode(DumpTreeNode m_Parent, AndroidAutomatorNode node,
			boolean initialize, String m_TopControl, Rectangle visibleArea) {
		super(m_Parent, m_TopControl);
		this.visibleArea = visibleArea;
		this.automatorNode  = node;
		this.setAutomator(true);
		// Both shown callers pass true, so the subtree is built during construction rather than
		// lazily.
		if (initialize) {
			init();
		}
	}
	@Override
	public String getPropertyValue(String propertyName) {
		// In automation mode init stores id, class and contentDescription under other keys, so
		// callers asking with the plain names are redirected to those keys; other names pass
		// through unchanged.
		if (StudioConfig.automationMode) {
			switch(propertyName) {
				case "hint":
					propertyName = "placeholder";
					break;
				case "id":
					propertyName = "identifier";
					break;
				case "class":
					propertyName = "android_class";
					break;
				case "contentDescription":
					propertyName = "accessibilitylabel";
					break;
				default:
					break;
			}
		}
		
		return super.getPropertyValue(propertyName);
	}
	@Override
	public void init() {
		if (init) {
			return;
		}
		if (automatorNode == null) {
			return;
		}
		init(automatorNode.getClazz());
		String boundsS = automatorNode.getBounds();
		if (boundsS != null) {
			// Expects the form [x1,y1][x2,y2]. For "[10,20][110,220]" the split gives "", "10",
			// "20", "", "110", "220", so the rectangle is x=10, y=20, width 100, height 200; any
			// other layout fails to parse.
			String[] split = boundsS.split("[\\[\\,\\]]");
			int x = Integer.parseInt(split[1]);
			int y = Integer.parseInt(split[2]);
			setBounds(new Rectangle(x, y, Integer.parseInt(split[4]) - x,
					Integer.parseInt(split[5]) - y));
		}
		String resourceId = automatorNode.getId();
		if (resourceId != null && !resourceId.isEmpty()) {
			String rid = resourceId;
			// Keeps only the segment after the first slash, so "pkg:id/button" becomes "button";
			// an id without a slash is used whole.
			if (resourceId.indexOf('/') >= 0) {
				rid = resourceId.split("/")[1];
			} 
			String identifier = StudioConfig.automationMode ? "identifier" : "id";
			// The short id goes under identifier or id, while the full original id is always kept
			// under resource-id.
			properties.put(identifier, new DumpPropertyBuilder().setType(identifier).setValue(rid).setEnabled(false).build());
			String resourceIdIdentifier = "resource-id";
			properties.put(resourceIdIdentifier, new DumpPropertyBuilder().setType(resourceIdIdentifier).setValue(resourceId)
					.setEnabled(false).build());
		}
		String className = automatorNode.getClazz();
		if (className != null) {
			String clazz = StudioConfig.automationMode ? "android_class" : "class";
			
			properties.put(clazz, new DumpPropertyBuilder().setType(clazz).setValue(className)
					.setEnabled(false).build());
		}
		String textProperty = automatorNode.getText();
		if (textProperty != null && !textProperty.isEmpty()) {
			String textIdentifier = "text";
			properties.put(textIdentifier, new DumpPropertyBuilder().setType(textIdentifier).setValue(textProperty)
						   								  .setEnabled(false).build());
		}
		String contentDescProperty = automatorNode.getContentDesc();
		if (contentDescProperty != null && !contentDescProperty.isEmpty()) {
			String contentDesc = StudioConfig.automationMode ? "accessibilitylabel" : "contentDescription";
			// These two entries are built without setEnabled(false), unlike the other properties,
			// so they keep the builder's default for that flag.
			properties.put(contentDesc, new DumpPropertyBuilder().setType(contentDesc).setValue(contentDescProperty)
								.build());
			String hyphenContentDescIdentifier = "content-desc";
			properties.put(hyphenContentDescIdentifier, new DumpPropertyBuilder().setType(hyphenContentDescIdentifier).setValue(contentDescProperty)
									.build());
		}
		boolean enabled = automatorNode.isEnabled();
		String enabledIdentifier = "enabled";
		properties.put(enabledIdentifier, new DumpPropertyBuilder().setType(enabledIdentifier).setValue(String.valueOf(enabled))
											  .setEnabled(false).build());
		boolean checkable = automatorNode.isCheckable();
		String checkableIdentifier = "checkable";
		properties.put(checkableIdentifier, new DumpPropertyBuilder().setType(checkableIdentifier)
				 									  .setValue(String.valueOf(checkable)).setEnabled(false).build());
		// checked is recorded only for checkable nodes; otherwise no checked key exists at all.
		if (checkable) {
			boolean checked = automatorNode.isChecked();
			String checkedIdentifier = "checked";
			properties.put(checkedIdentifier, new DumpPropertyBuilder().setType(checkedIdentifier)
						           .setValue(String.valueOf(checked)).setEnabled(false).build());
		}

		boolean focusable = automatorNode.isFocusable();
		String focusableIdentifier = "focusable";
		properties.put(focusableIdentifier, new DumpPropertyBuilder().setType(focusableIdentifier)
		            .setValue(String.valueOf(focusable)).setEnabled(false).build());
		
		// As with checked, focused is only present when the node is focusable.
		if (focusable) {
			boolean focused = automatorNode.isFocused();
			String focusedIdentifier = "focused";
			properties.put(focusedIdentifier, new DumpPropertyBuilder().setType(focusedIdentifier)
					.setValue(String.valueOf(focused)).setEnabled(false).build());
		}
		
		int index = automatorNode.getIndex();
		String indexIdentifier = "index";
		properties.put(indexIdentifier, new DumpPropertyBuilder().setType(indexIdentifier).setValue(String.valueOf(index))
									  .setEnabled(false).build());
		// Stores the raw bounds text, which is null when the node reported no bounds.
		String boundss = "bounds";
		properties.put(boundss, new DumpPropertyBuilder().setType(boundss).setValue(boundsS)
				  .setEnabled(false).build());
		// Inverted so that a node not visible to the user gets hidden=true.
		boolean hidden = !automatorNode.isVisibleToUser();
		String hiddenIdentifier = "hidden";
		properties.put(hiddenIdentifier, new DumpPropertyBuilder().setType(hiddenIdentifier).setValue(String.valueOf(hidden))
				  									  .setEnabled(false).build());
		boolean clickable = automatorNode.isClickable();
		String clickableIdentifier = "clickable"; 
		properties.put(clickableIdentifier, new DumpPropertyBuilder().setType(clickableIdentifier).setValue(String.valueOf(clickable))
											  .setEnabled(false).build());
		boolean longClickable = automatorNode.isLongClickable();
		String longClickableIdentifier = "long-clickable";
		properties.put(longClickableIdentifier, new DumpPropertyBuilder().setType(longClickableIdentifier).setValue(String.valueOf(longClickable))
											  .setEnabled(false).build());
		
		// The same value is stored under both the hyphenated and the camel-case key, so either
		// name can be queried.
		String camelLongClickableIdentifier = "longClickable";
		properties.put(camelLongClickableIdentifier, new DumpPropertyBuilder().setType(camelLongClickableIdentifier).setValue(String.valueOf(longClickable))
												  .setEnabled(false).build());
		
		boolean password = automatorNode.isPassword();
		String passwordIdentifier = "password";
		properties.put(passwordIdentifier, new DumpPropertyBuilder().setType(passwordIdentifier).setValue(String.valueOf(password))
											  .setEnabled(false).build());
		
		boolean scrollable = automatorNode.isScrollable();
		String scrollableIdentifier = "scrollable";
		properties.put(scrollableIdentifier, new DumpPropertyBuilder().setType(scrollableIdentifier).setValue(String.valueOf(scrollable))
											  .setEnabled(false).build());


		boolean selected = automatorNode.isSelected();
		String selectedIdentifier = "selected";
		properties.put(selectedIdentifier, new DumpPropertyBuilder().setType(selectedIdentifier).setValue(String.valueOf(selected))
											  .setEnabled(false).build());
		// top becomes "true" only when a child array exists and is empty; a null child array
		// leaves it "false".
		String top = "false";
		if (automatorNode.getChild() != null) {
			if (automatorNode.getChild().length == 0) {
				top = "true";
			}
			for (int i = 0; i < automatorNode.getChild().length; i++) {
				AndroidAutomatorNode child = automatorNode.getChild()[i];
				// Children get a null top control and are initialized recursively before this node
				// finishes its own properties.
				children.add(new AndroidAutomatorDumpNode(this, child, true, null, visibleArea));
			}
		}
		String topIdentifier = "top";
		properties.put(topIdentifier, new DumpPropertyBuilder().setType(topIdentifier).setValue(top)
											  .setEnabled(false).build());
		// Position and size properties are written only when a bounds rectangle was set, which for
		// this class happens only through the parsed bounds string.
		if (bounds != null) {
			Rectangle b = new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
			String isOnScreen = "false";
			// A null visible area gives false, and java.awt.Rectangle.intersects also returns
			// false for a zero-width or zero-height rectangle, so empty nodes are never on screen.
			if (visibleArea != null && visibleArea.intersects(b)) {
				isOnScreen = "true";
			}
			String onScreenIdentifier = "onScreen";
			properties.put(onScreenIdentifier, new DumpPropertyBuilder().setType(onScreenIdentifier).setValue(isOnScreen)
			   		   .setEnabled(false).build());
			String x = StudioConfig.automationMode ? "dev_x" : "x";
			properties.put(x, new DumpPropertyBuilder().setType(x).setValue(String.valueOf(bounds.x))
												  .setEnabled(false).build());
			String y = StudioConfig.automationMode ? "dev_y" : "y";
			properties.put(y, new DumpPropertyBuilder().setType(y).setValue(String.valueOf(bounds.y))
												  .setEnabled(false).build());
			String width = StudioConfig.automationMode ? "dev_width" : "width";
			properties.put(width, new DumpPropertyBuilder().setType(width).setValue(String.valueOf(bounds.width))
												  .setEnabled(false).build());
			String height = StudioConfig.automationMode ? "dev_height" : "height";
			properties.put(height, new DumpPropertyBuilder().setType(height).setValue(String.valueOf(bounds.height))
												  .setEnabled(false).build());
		}
		// NAF appears only with the value true; a node that is not NAF has no such key.
		if (isNafNode()) {
			String nafIdentifier = "NAF";
			properties.put(nafIdentifier, new DumpPropertyBuilder().setType(nafIdentifier).setValue("true").setEnabled(false)
		              .build());
		}
		String packages = automatorNode.getPackageName();
		if (packages != null) {
			String packageIdentifier = "package";
			properties.put(packageIdentifier, new DumpPropertyBuilder().setType(packageIdentifier)
							   			   .setValue(packages).setEnabled(false).build());
		}
		// Falls back to the class name, which may itself be null, so this key is always present.
		String knownSuperClass = automatorNode.getKnownSuperClass();
		String knownSuperClassIdentifier = StudioConfig.automationMode ? "known_class" : "knownSuperClass";
		if (knownSuperClass != null) {
			properties.put(knownSuperClassIdentifier, new DumpPropertyBuilder().setType(knownSuperClassIdentifier)
								   .setValue(knownSuperClass).setEnabled(false).build());
		} else {
			properties.put(knownSuperClassIdentifier, new DumpPropertyBuilder().setType(knownSuperClassIdentifier)
								   .setValue(className).setEnabled(false).build());
		}
		
		// Only in automation mode is the micclass taken from TestableFactory for this fully
		// populated node.
		if (StudioConfig.automationMode) {
			String micClass = "micclass";
			properties.put(micClass, new DumpPropertyBuilder().setType(micClass)
												  .setValue(TestableFactory.getMClass(this).getSimpleName()).setEnabled(false).build());
		}

		// Set last, so a node that returned early because automatorNode was null can still be
		// initialized by a later call.
		init = true;
	}


	/**
	 * Checks only for null, not for empty, so a node whose text is an empty string is not NAF.
	 * Requires automatorNode to be non-null.
	 */
	public boolean isNafNode ()
	{
		return (automatorNode.getContentDesc() == null)&&(automatorNode.getText() == null)
				&& automatorNode.isClickable() && automatorNode.isEnabled();
	}

}
