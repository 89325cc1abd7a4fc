/*
 * Groups a list of key actions into one text-entry action: their characters are joined into a
 * string and sent to the device through a single performGesture call. It can also capture the
 * device's UI dump and a web element tree, each at most once while held, for later lookup.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DumpWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.agent.wp.WPScreenController;
import com.torlelin.utils.NoOpHandler;

import java.util.ArrayList;
import java.util.List;

public class SendTextAction extends MultiAtomicAction {

	public SendTextAction(ArrayList<InputAction> event) {
		super(event);
		type = DeviceActionType.SendText;
	}

	private StringBuilder textBuffer = null;
	private DumpNode dump;

	/**
	 * Builds the text once from each KeyAction's character and caches it, so later changes to the
	 * list are not seen; every element must be a KeyAction or the cast throws.
	 */
	public String getText() {
		if (textBuffer == null) {
			textBuffer = new StringBuilder("");
			for (InputAction atomic : atomicActionList) {
				KeyAction k = (KeyAction) atomic;
				textBuffer.append(k.getChar());
			}
		}

		return textBuffer.toString();
	}

	@Override
	public int getSequenceIndex() {
		// Takes the sequence index of the first atomic action, so the list must not be empty.
		return atomicActionList.get(0).getSequenceIndex();
	}

	@Override
	protected boolean performAction() {
		Device resolveDevice = resolveDevice();
		resolveDevice.performGesture(getText(), null, -1, false, 0, 0);
		return true;
	}

	@Override
	public DumpNode getDump() {
		return dump;
	}
	private DumpNode collectedDump;
	private DumpWebElement webDump;
	
	
	/**
	 * Fetches the device dump only while none is held; once a non-null dump is stored, later calls
	 * keep it.
	 */
	public void collectDump(){
		if(collectedDump != null){
			return;
		}
		collectedDump = resolveDevice().getDump();
	}
	
	public void collectWebDump() {
		if(webDump != null){
			return;
		}
		try{			
			Device device = resolveDevice();
			// On WP8, when a dump has been collected, its elements are found and set on the
			// controller before listing, so collectDump must run first for this step to happen.
			if (device.getDeviceType() == DeviceType.WP8 && collectedDump != null) {
				List webElements = ((WPScreenController) device).findElements(collectedDump);
				((WPScreenController) device).setElements(webElements);
			}
			List<?> dumpTree = device.listElements(false, NoOpHandler.getInstance());
			// Only the first listed element is used as the root; an empty or null list is logged
			// and leaves webDump null.
			if (dumpTree != null && dumpTree.size() > 0) {
				final WebDumpLoader rootElement = (WebDumpLoader) dumpTree.get(0);
				if (rootElement != null) {
					com.torlelin.dumptree.DumpTreeNode root = new com.torlelin.dumptree.DumpTreeNode(null,null);
					webDump = new DumpWebElement(root, rootElement,null);				
				}
			} else {
				_log.error("No web dump has been collected");
			}
		} catch (Exception e) {
			_log.error("Failed to collect web dump", e);
		}
	}
	public DumpNode getCollectedDump(){
		return collectedDump;
	}

}
