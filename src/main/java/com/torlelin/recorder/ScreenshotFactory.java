/*
 * Builds Scene objects from a device's current screen, cropped to a rectangle the driver reports,
 * and can attach a DumpSelector over the device's element dump. Both export methods fill an
 * ImageHolder with the crop, its size and the device model, then hand it to SceneFactory.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.DeviceDriver;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.imagestudio.model.SceneFactory;
import com.torlelin.utils.ProgressMonitor2;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

public class ScreenshotFactory {

	/**
	 * Returns null when neither the given dump nor the driver has one. Web dumps are added only
	 * for AbstractDevice drivers; a failure there is swallowed and leaves the selector over the
	 * base dump.
	 */
	public static DumpSelector createDumpSelector(DeviceDriver driver, DumpNode dmp, boolean addWebDump, 
	        ProgressMonitor2 progressMonitor) {
		DumpSelector selector = null;
		DumpNode dump = dmp;
		if (dump == null) {
		    dump = driver.getDump();
		}
		if (dump != null) {
			selector = new DumpSelector(dump);
			if (addWebDump) {
				try {
				    if (driver instanceof AbstractDevice) {
				        ((AbstractDevice) driver).addWebDumps(selector, progressMonitor);
				    }
				} catch (Exception e) {
				}
			}
		}
		return selector;
	}

	/**
	 * Crops the full screen to the device screen rectangle. A dump selector is attached only when
	 * addWebDump is set, and it is always built from a fresh driver dump because dump is
	 * null.
	 */
	public static com.torlelin.imagestudio.model.Scene exportScreenshot(
			Device driver, File screenshotFile, boolean addWebDump, ProgressMonitor2 progressMonitor) {
		ImageHolder holder = new ImageHolder();
		DumpNode dump = null;
		Rectangle r = driver.getElementBoundsAt("", -1);
		BufferedImage image = driver.getScreen(true).getImage();
		holder.image = ImageUtils.crop(image, r);
		// Height and width come from the cropped image, not the full screen.
		holder.height = holder.image.getHeight();
		holder.width = holder.image.getWidth();
		holder.deviceType = driver.getDeviceModel();

		if (addWebDump) {
			// The driver must also be a DeviceDriver or this cast throws; the selector is stored
			// in imageFormat.
			holder.imageFormat = createDumpSelector((DeviceDriver) driver, dump, true, progressMonitor);
		}
		return SceneFactory.getInstance().createScene(holder,	screenshotFile);
	}

	/**
	 * Works like exportScreenshot but crops to the bounds at the given position and never attaches
	 * a selector.
	 */
	public static com.torlelin.imagestudio.model.Scene saveScreenshotAt(
			DeviceDriver driver, File screenshotFile, String position) {
		ImageHolder holder = new ImageHolder();
		DumpNode dump = null;
		Rectangle r = driver.getElementBoundsAt(position, -1);
		BufferedImage image = driver.getScreen(true).getImage();
		holder.image = ImageUtils.crop(image, r);
		holder.height = holder.image.getHeight();
		holder.width = holder.image.getWidth();
		holder.deviceType = driver.getDeviceModel();
		return SceneFactory.getInstance().createScene(holder, screenshotFile);
	}
}
