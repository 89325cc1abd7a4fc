/*
 * Lays out the device screen frame's toolbar for the dump view. It adds the inherited buttons in a
 * fixed order and hides some according to the license and the studio mode flags.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.roll.RollManager;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.application.StudioConfig;

import javax.swing.JComponent;

public class DumpToolBar extends DeviceScreenFrame {
   public DumpToolBar(final AbstractDevice device) {
      super(device);
   }

   @Override
   protected JComponent createToolbar() {
      toolBar.setFloatable(false);
      toolBar.add(dumpButton);

      toolBar.add(zoomInButton);
      toolBar.add(zoomOutButton);
      toolBar.addSeparator();
      toolBar.add(captureButton);
      boolean showRecordButton;
      // A restricted license always hides recording. Otherwise it is hidden only in manual mode
      // without trial mode and without the manual multiplier; for example, manualMode true,
      // trialMode false and the multiplier off hide it.
      if (LicenseManager3.getCurrentLicense().isRestricted()) {
         showRecordButton = false;
      } else {
         showRecordButton = !(StudioConfig.manualMode && !StudioConfig.trialMode
                              && !RollManager.isManualMultiplierEnabled());
      }
      if (showRecordButton) {
         toolBar.add(recordButton);
      }
      toolBar.addSeparator();

      if (StudioConfig.manualMode) {
         toolBar.add(manualModeButton);
      }
      toolBar.add(settingsButton);
      // The device control buttons go into deviceButtons rather than toolBar, and
      // updateDeviceButtons runs only after all eight are added.
      deviceButtons.add(homeButton);
      deviceButtons.add(backButton);
      deviceButtons.add(menuButton);
      deviceButtons.add(recentAppsButton);
      deviceButtons.add(rotateButton);
      deviceButtons.add(powerButton);
      deviceButtons.add(keyboardButton);
      deviceButtons.add(unlockButton);
      updateDeviceButtons();
      return toolBar;
   }
}
