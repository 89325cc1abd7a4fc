package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.UIElementDumpNode;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;

/**
 * Builds a dump tree of a device's screen for the requested dump type; failures yield an empty
 * node instead of an exception.
 */
public class DeviceDumps {

	public static DumpNode getDump(DumpType type, Device device, String tagName) {
		switch (type) {
		case APP:
			DumpNode result = null;
			try {
				result = device.getDump();
			} catch (Exception e1) {
				// fall back to an empty dump
			}
			// An exception or a null dump both become an empty DumpTreeNode, so callers never
			// receive null for APP.
			return (result != null ? result : new DumpTreeNode(null, null));

		case OUT_APP:
			try {
				return device.getDumpFile();
			} catch (Exception e1) {
				// fall back to an empty dump
			}
			return new DumpTreeNode(null, null);
		case WEB:
			WebDumpLoader web;
			try {
				web = HybridWebElement.createWebDump(device, "");
			} catch (Exception e1) {
				return new DumpTreeNode(null, null);
			}
			// The web dump is wrapped under an empty root node, then marked for on-screen bounds
			// and top-most elements before it is returned.
			DumpWebElement root = new DumpWebElement(new DumpTreeNode(null, null), web, null);
			UIElementDumpNode.markOnScreen(root, device.getScreenBounds());
			UIElementDumpNode.markTop(root);
			return root;

		}
		// Reached only for a type added to DumpType without a case here.
		throw new InternalException(null, "Unknown dump type", InternalException.USER_INPUT_ERROR);
	}

}
