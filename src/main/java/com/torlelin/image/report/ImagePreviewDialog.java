/*
 * Dialog showing the full capture of one step for one device, looked up in ReportRecorder by
 * device and step index. It registers as a DeviceManager listener and refreshes its title when the
 * device starts. ImageResizeListener rescales the image as the window is resized.
 * ImagePreviewCloseListener undoes the registrations on close. The title is computed on every
 * getTitle call from the step's description and the device name.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;

import imagestudio.actions.ActionRecorder;
import imagestudio.app.controller.ApplicationController;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

/**
 * Dialog for displaying image screen captures in full;
 * 
 */

public class ImagePreviewDialog extends JDialog implements DeviceListener {

	private static final Logger log = Logger
			.getLogger(ImagePreviewDialog.class);
	BufferedImage image = null;
	/**
	 * Original image size; the resize listener shows the unscaled image once the content area
	 * exceeds it.
	 */
	Dimension imageSize = null;
	/**
	 * Width divided by height of the original image; used to size the window and to choose the
	 * scaling direction.
	 */
	double aspectRatio;
	JPanel panel;
	JLabel label;
	/**
	 * Window size after the last image update; the resize listener compares against it to measure
	 * each change.
	 */
	Dimension lastSize;
	final int stepIndex;
	final Device device;
	/**
	 * Kept so the close listener can remove this exact listener.
	 */
	ComponentAdapter resizeListener;

	/**
	 * Creates dialog window for preview image
	 * 
	 * @param stepIndex
	 *            index of the step whose capture is shown.
	 * @param device
	 *            device the capture belongs to.
	 */
	public ImagePreviewDialog(int stepIndex, Device device) {
		super(ApplicationController.getInstance().getFrame());
		DeviceManager.getInstance().addListener(this);
		this.device = device;
		this.stepIndex = stepIndex;
		setIconImage(ActionRecorder.getIcon("/imagestudio/resources/ProductIcon_M_16x16")
				.getImage());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(true);
		// The capture is stored under the device's serial number in the step entry.
		image = ReportRecorder.getInstance().getEntry(device, stepIndex).devices.get(device.getDeviceInfo().getSerialNumber()).getImage();
		imageSize = new Dimension(image.getWidth(), image.getHeight());
		aspectRatio = (double) image.getWidth() / image.getHeight();
		label = new JLabel(new ImageIcon(image));
		label.setMinimumSize(imageSize);
		panel = new JPanel();
		panel.setBorder(new EmptyBorder(0, 0, 0, 0));
		panel.add(label);
		setContentPane(panel);
		pack();
		lastSize = getSize();
		addWindowListener(new ImagePreviewCloseListener(this,device,stepIndex));
		// Both listeners are attached after pack, so the size set below is the first resize they
		// can react to.
		addComponentListener(resizeListener = new ImageResizeListener(this));
		try {
			double screenHeight = Toolkit.getDefaultToolkit().getScreenSize()
					.getHeight();
			// The height is 90% of screen height, and the width keeps the image ratio at 80% of
			// it. For example, a 1000-pixel screen and ratio 0.5 give 400 by 900.
			setSize((int)(screenHeight * 0.8 * aspectRatio),
					(int) (screenHeight * 0.9));
		} catch (Exception e) {
			log.warn("Could not resize image window", e);
		}
	}

	/**
	 * Only onStart reacts; the other device callbacks do nothing.
	 */
	@Override
	public void onEvent(Device device, DeviceStatus status) {
		
	}

	@Override
	public void onStart(Device device) {
	// Pushes the computed title into the window, since getTitle is recomputed and not stored.
	setTitle(getTitle());	
	}

	@Override
	public String getTitle() {
		TestStep entry = ReportRecorder.getInstance().getEntry(device, stepIndex);
		int i = ReportRecorder.getInstance().nextIndex(device, stepIndex);
		return "Step " + i+ ": " + entry.getDescription()+ ". Device: "+ device.getDeviceInfo().getName();
	}

	@Override
	public void onStop(Device device) {
		
	}

	@Override
	public void onError(Device device) {
		
	}

	@Override
	public void onRestart(Device device) {
		
	}
}
