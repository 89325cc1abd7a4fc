/*
 * An abstract window showing an Android device screen. The constructor builds buttons, then the
 * layout, then the listeners, and subclasses supply the toolbar through createToolbar. Device
 * frames arrive through onFrame: when their size changes, the view and window are rescaled and
 * repacked, and then the image is handed to screenView. injectorChanged and onReaderResult keep
 * the connected state of screenView current. Package-level fields such as injector and
 * propertiesDialog are shared with listener classes that hold a reference to this frame.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.android.adb.screen.injector.AndroidDeviceInjector;
import com.torlelin.image.deviceactions.listeners.DeviceKeyDispatcher;
import com.torlelin.utils.Resources;

import imagestudio.actions.ActionRecorder;
import imagestudio.panels.AbstractScreenFrame;
import imagestudio.panels.buttons.DeviceKeyButton;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class DeviceScreenFrame extends AbstractScreenFrame implements com.torlelin.device.screen.FrameListener, com.torlelin.device.screen.ReaderListener {
	
	/**
	 * initListeners attaches to homeButton, objectSpyToggle and screenView, so it runs after the
	 * components exist.
	 */
	public DeviceScreenFrame(AbstractDevice device) {
		super(device, com.torlelin.imagestudio.model.DeviceType.ANDROID);
	
		initialize();
		buildLayout();
		initListeners();		
	} // !DeviceScreenFrame
	
	@Override
	public void injectorChanged(Object newInjector, Object previous) {
		// A null injector means the device is disconnected. The stored value is what
		// FrameCloseListener later closes.
		injector = (AndroidDeviceInjector) newInjector;

		if (newInjector == null) {
			screenView.setConnected(false);
			
		} else {
			refreshScreen();
		}
		
	} // !injectorChanged
	
	@Override
	public void onReaderResult(Device device, boolean success) {
		if (screenView != null) {
			screenView.setConnected(success);
			screenView.repaint();
		}
		
	} // !onReaderResult (ReaderListener)
	
	@Override
	public void onFrame(DeviceFrame frame) {
		// Size has changed?
		
		if (screenView == null)
			return;
		
		// The screenSize field starts at 0x0, so the first frame always takes the resize path.
		Dimension r = new Dimension(frame.getWidth(), frame.getHeight());
		
		if (r.width != screenSize.width || r.height != screenSize.height) {
			// Resize frame
							
			screenView.setBaseScale(1.0);
			screenView.setPreferredSize(r);

			// This local variable is the monitor size and shadows the field holding the last frame
			// size.
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			
			// Example: a 1920x1080 monitor and a 1080x2400 frame give min(1536/1080, 864/2400) =
			// 0.36, so dFrame is 388x864.
			double bestScale = Math.min((screenSize.width * 0.80) / r.width, (screenSize.height * 0.80) / r.height);
			
			Dimension dFrame =
					new Dimension((int) (r.getWidth() * bestScale), (int) (r.getHeight() * bestScale));
						
			setPreferredSize(dFrame);
									
			// The view is only scaled down, and only when the frame exceeds 80% of the monitor in
			// either dimension. Otherwise the base scale stays 1.0, even when bestScale is above
			// 1.
			if (keepOriginalSize) {
				screenView.setPreferredSize(r);
				setPreferredSize(dFrame);
			} else {
				if (screenSize.height * 0.80 < r.height || screenSize.width * 0.80 < r.width) {
					screenView.setBaseScale(bestScale);
					screenView.setPreferredSize(dFrame);
				}
			}

			toolBar.revalidate();

			// Pack and raise the frame in a later event
			
			SwingUtilities.invokeLater(new PackFrameTask(this));
			
			// Frames of the same size as this one skip the resize block.
			this.screenSize.setSize(r.width, r.height);
		}
		
		// The last argument is true for landscape frames, where width exceeds height.
		if (screenView != null)
			screenView.updateImage(r, frame.image, r.width > r.height);
		
	} // !onFrame (FrameListener)
	
	public String getDeviceName() {
		 return device.getDeviceInfo().toString();
	}
	
	@Override
	public void initialize() {
		// Each device-key button is non-focusable, so clicking it doesn't take keyboard focus.
		super.initialize();
			
		// Menu item
		
		menuButton = new DeviceKeyButton(device, HardwareKey.Menu);
		
		menuButton.setFocusable(false);
		menuButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/ico_menu"));
		menuButton.setToolTipText(Resources.getString("androidScreen.Menu.tootlip"));
		
		menuButton.setPreferredSize(buttonSize);
		
		// Back item
		
		backButton = new DeviceKeyButton(device, HardwareKey.Back);
		
		backButton.setFocusable(false);
		backButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/ico_back"));
		backButton.setToolTipText(Resources.getString("androidScreen.Back.tootlip"));
		
		backButton.setPreferredSize(buttonSize);
		
		// Search item
		
		searchButton = new DeviceKeyButton(device, HardwareKey.Search);
		
		searchButton.setFocusable(false);
		searchButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/search"));
		searchButton.setToolTipText(Resources.getString("androidScreen.Search.tootlip"));
		
		searchButton.setPreferredSize(buttonSize);
		
		// Unlock item
		
		unlockButton = new DeviceKeyButton(device, HardwareKey.Unlock);
		
		unlockButton.setFocusable(false);
		unlockButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/Unlock"));
		unlockButton.setToolTipText("Unlock the device");
		
		unlockButton.setPreferredSize(buttonSize);
		
	} // !initialize
			
	protected abstract JComponent createToolbar();
	
	@Override
	protected void initListeners() {
		super.initListeners();
		
		addWindowListener(new FrameCloseListener(this));
		
		objectSpyToggle.addActionListener(createHierarchyListener());
		
		// Clicking home also sends the wake gesture through ClickWakeListener.
		homeButton.addMouseListener(new ClickWakeListener(this));
		
		screenView.installDeviceActions(device);
				
		keyDispatcher = new DeviceKeyDispatcher(device, this);
		
		// A dispatcher on the current KeyboardFocusManager sees key events across the application,
		// not only those in this window.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
		
		_log.debug("DeviceActionKeyEventDispatcher registered for " + device.getDeviceInfo().getName());
		
	} // !initListeners
	
	/**
	 * An overridable hook for the object spy toggle's listener.
	 */
	protected ActionListener createHierarchyListener() {
		return new HierarchyToggleListener(this);
	}
	
	private static Logger _log = Logger.getLogger(DeviceScreenFrame.class);
	
	protected JButton menuButton;
	protected JButton backButton;
	private JButton searchButton;
		
	/**
	 * Set by injectorChanged and closed by FrameCloseListener when the window is closed.
	 */
	AndroidDeviceInjector injector;
		
	/**
	 * Dimensions of the last frame received; 0x0 until the first one arrives.
	 */
	private Dimension screenSize = new Dimension(0, 0);
			
} // !DeviceScreenFrame
