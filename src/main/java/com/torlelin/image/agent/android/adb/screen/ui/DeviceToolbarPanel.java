/*
 * Concrete device frame whose toolbar holds home, back, an optional object spy toggle, an optional
 * manual mode button and options. Volume, unlock and power go on a side toolbar, and
 * layoutToolBars arranges both.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.roll.RollManager;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.application.StudioConfig;

import javax.swing.JComponent;

public class DeviceToolbarPanel extends DeviceScreenFrame {

	// Constructor
	
	public DeviceToolbarPanel(AbstractDevice device) {
		super(device);
		
	} // !DeviceToolbarPanel
	

	@Override
	protected JComponent createToolbar() {
		toolBar.setFloatable(false);
		
		toolBar.add(homeButton);
		toolBar.add(backButton);
		
		toolBar.addSeparator();
		
		boolean allowSuperKeyboard = false;
		
		if (!LicenseManager3.getCurrentLicense().isObjectSpyBlocked()) {
			// Example: manualMode on, trialMode off and the manual multiplier disabled gives
			// false, so the toggle is left off the toolbar.
			allowSuperKeyboard = !(StudioConfig.manualMode && !StudioConfig.trialMode && !RollManager.isManualMultiplierEnabled());
		}
		
		if (allowSuperKeyboard)
			toolBar.add(objectSpyToggle);

		toolBar.addSeparator();
		
		if (StudioConfig.manualMode)
			toolBar.add(manualModeButton);
		
		toolBar.add(optionsButton);
		
		sideToolBar.add(volumeUpButton);
		sideToolBar.add(unlockButton);
		sideToolBar.add(volumeDownButton);
		sideToolBar.add(powerButton);
		
		layoutToolBars();

		return toolBar;
		
	} // !createToolbar
	
} // !DeviceToolbarPanel
