/*
 * A Swing window that shows a Windows Phone device screen and its toolbar. The constructor sets
 * the device model, builds the widgets and layout, then attaches listeners, which also starts a
 * daemon landscape thread. Frames arrive through onFrame, which rescales and repacks the window
 * only when the frame size changes. onReaderResult toggles the panel's connected state.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.FrameListener;
import com.torlelin.device.screen.ReaderListener;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.deviceactions.listeners.DeviceKeyDispatcher;
import com.torlelin.image.roll.RollManager;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.licenseutil.LicenseManager3;

import imagestudio.actions.ActionRecorder;
import imagestudio.panels.DeviceScreenDialog;
import imagestudio.panels.buttons.DeviceKeyButton;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class WPScreenDialog extends DeviceScreenDialog implements FrameListener, ReaderListener {

	/**
	 * The argument must be a WPDeviceImpl or the cast in the setScreenModel call throws. Listeners
	 * are registered last, after the widgets they attach to exist.
	 */
	public WPScreenDialog(AbstractDevice screenController){
		super(screenController, DeviceType.WINDOWS_PHONE);
		setScreenModel((WPDeviceImpl)screenController);
		initialize();
		initLayout();
		registerListeners();
	}

	/**
	 * The model is stored before refreshScreenModel runs, so the refresh sees the new model.
	 */
	public void setScreenModel(WPDeviceImpl screenModel) {
		this.screenModel = screenModel;
		refreshScreenModel();
	}

    

	@Override
    public void onStateChange(Object oldMode, Object newMode){
	}
	/**
	 * Creates the Back and Home hardware-key buttons after the base widgets; they are
	 * non-focusable, so clicking them does not take keyboard focus.
	 */
	@Override
	public void initialize() {
		super.initialize();
		backButton = new DeviceKeyButton(getDevice(), HardwareKey.Back);
		backButton.setFocusable(false);
		backButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/ico_back"));
		backButton.setToolTipText("Back");
		homeButton = new DeviceKeyButton(getDevice(), HardwareKey.Home);
		homeButton.setFocusable(false);
		homeButton.setIcon(ActionRecorder.loadIcon("/imagestudio/resources/ico_home"));
		homeButton.setToolTipText("Home");
	}

	/**
	 * The key dispatcher is added to the current KeyboardFocusManager, so it receives key events
	 * for the whole application, not only for this window.
	 */
	@Override
	protected void registerListeners() 	{
		super.registerListeners();
		 addWindowListener(new ScreenWindowListener(this));
		spyButton.addActionListener(createActionListener());
		screenPanel.installDeviceActions(getDevice());
		KeyboardFocusManager keyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyManager.addKeyEventDispatcher(new DeviceKeyDispatcher(getDevice(), this));
		// The thread is kept in an AtomicReference and marked daemon before it starts, so it does
		// not by itself keep the JVM running.
		landscapeThread.set(new LandscapeEnablerThread(this, "jbKbLandscapeEnabler"));
		landscapeThread.get().setDaemon(true);
        landscapeThread.get().start();
        statusButton.addMouseListener(new StatusButtonMouseListener(this));
	}
	/**
	 * Only a WPDeviceImpl is affected. When applyInstrumentMode returns true, the "In
	 * non-instrumented mode" status is shown; otherwise it is removed.
	 */
	final void updateInstrumentationStatus(boolean successfullyInstrumented) {
		if (getDevice() instanceof WPDeviceImpl) {
			if (((WPDeviceImpl)getDevice()).applyInstrumentMode(successfullyInstrumented)) {
				statusButton.addStatus("In non-instrumented mode");
			} else {
				statusButton.removeStatus("In non-instrumented mode");
			}
		}
	}
	protected ActionListener createActionListener() {
		return new SpyToggleListener(this);
	}
	protected JComponent buildToolBar() {
		toolBar.setFloatable(false);
		toolBar.add(backButton);
		toolBar.add(homeButton);
		toolBar.add(statusButton);
		toolBar.addSeparator();
		// The spy button is hidden under a restricted license, or in manual mode when not in trial
		// mode and the manual multiplier is off. The manual mode button appears whenever manual
		// mode is on.
		boolean hideSpyButton = LicenseManager3.getCurrentLicense().isRestricted() ||
				(StudioConfig.manualMode && !StudioConfig.trialMode && !RollManager.isManualMultiplierEnabled());
		if (!hideSpyButton)  {
			toolBar.add(spyButton);
		}
		if (StudioConfig.manualMode ) {
			toolBar.add(manualModeButton);
		}
		toolBar.addSeparator();
		toolBar.add(optionsButton);
		extrasMenu.add(leadingMenuItem);
		extrasMenu.add(middleMenuItem);
		extrasMenu.add(trailingMenuItem);
	    refreshToolBar();
		return toolBar;
	}
	public String getDeviceName() {
		return getTitle();
	}
	
	/**
	 * Standalone entry point: initialises the application from the arguments, then hands
	 * WPScreenDialogLauncher to the Swing event thread.
	 */
	public static void main (String args[]){
		initApplication(args);

        SwingUtilities.invokeLater(new WPScreenDialogLauncher());
	}
	
	/**
	 * The connected state is updated only once screenPanel exists; a result that comes earlier is
	 * dropped.
	 */
	@Override
	public void onReaderResult(Device device, boolean success) {
		if(screenPanel !=null){
			screenPanel.setConnected(success);
		}
	}
	
	@Override
	public void onFrame(DeviceFrame frame) {
		Dimension newDimension = new Dimension(frame.getWidth(), frame.getHeight());
		BufferedImage image = frame.image;
		// Frames that arrive before the panel exists are dropped.
		if(screenPanel ==null){
			return;
		}
		// Resizing and repacking happen only on the first frame or when the size changes, because
		// lastDimension remembers the previous size.
		if ((lastDimension == null) || !newDimension.equals(
				        lastDimension))  {
		    screenPanel.setPreferredSize(newDimension);
		    Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
		    double maxSize = Math.max(newDimension.width, newDimension.height);
		    // fit the longer side of the device image into 80% of the screen height
		    double scaleRatio = screenDimension.height * 0.8 / maxSize;
		    // Example: a 480x800 frame on a screen 1080 pixels high gives 864/800 = 1.08, so the
		    // panel prefers 518x864.
		    screenPanel.setBaseScale(scaleRatio);
		    screenPanel.setPreferredSize(new Dimension((int)(newDimension.getWidth()*scaleRatio),
		        									(int)(newDimension.getHeight()*scaleRatio)));
		    // Pack and focus run later on the Swing event thread, after this frame's size has been
		    // updated.
		    SwingUtilities.invokeLater(new PackAndFocusRunnable(this));
			lastDimension = newDimension;  
		}
		// Every frame updates the image, whether or not the size changed.
		screenPanel.updateImage(newDimension, image,false);
	}

	JButton backButton = null;
	JButton homeButton = null;
	WPDeviceImpl screenModel;
	AtomicReference<Thread> landscapeThread = 
																 new AtomicReference<Thread>();

	/**
	 * Size of the last frame seen by onFrame; null until the first frame arrives.
	 */
	private Dimension lastDimension = null;
	static Logger log = Logger.getLogger(WPScreenDialog.class);

 

}
