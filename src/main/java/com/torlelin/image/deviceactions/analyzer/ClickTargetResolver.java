/*
 * Decides whether a dump node tree holds a node whose class, or known superclass, maps to
 * LabelElement in the shared MouseClick map. The tree walk is skipped when the device's isChrome
 * check is true.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.Device;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.deviceactions.actions.DeviceActionType;
import com.torlelin.image.deviceactions.analyzer.elements.LabelElement;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClickTargetResolver {

	private static Logger _log = Logger.getLogger(ClickTargetResolver.class);
	
	/**
	 * Built once when the class loads and shared by every caller. MouseClick is always a key, so
	 * the get calls below never return null.
	 */
	public static Map<DeviceActionType, Map<String, Class<? extends AnalyzerCommand>>> clickClassMap = new ElementAnalyzer();
	
	public static boolean hasClickableNode(DumpNode node){
		// StudioConfig.automationMode is read on every call and decides which property holds the
		// superclass name.
		String edgeHierarchy = StudioConfig.automationMode ? "known_class" : "knownSuperClass";
		if (LabelElement.class.equals(clickClassMap.get(DeviceActionType.MouseClick)
				.get(node.getPropertyValue("class")))) {
			return true;
		}
		if (LabelElement.class.equals(clickClassMap.get(DeviceActionType.MouseClick)
				.get(node.getPropertyValue(edgeHierarchy)))) {
			return true;
		}
		// Searches depth-first and stops at the first matching descendant; a leaf with no match
		// returns false.
		for (DumpNode child : node.getChildren()) {
			if (hasClickableNode(child)) {
				return true;
			}
		}
		return false;
	}
	public static boolean isClickable(DumpNode node, Device device) {
		// When isChrome is true, the tree walk is skipped.
		if(device.isChrome()){
			return true;
		}
		return hasClickableNode(node);
	}
		
	private ArrayList<CommandListener> matchers = new ArrayList<CommandListener>();
}
