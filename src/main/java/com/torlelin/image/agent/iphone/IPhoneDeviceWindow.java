/*
 * Shows a device's live screen in a Swing window, with a toolbar of hardware-key, power, rotate,
 * object-spy and log buttons. The constructor builds the UI through initialize and then registers
 * a key event dispatcher with the global focus manager. Frames arrive through onFrame: the first
 * frame and any size change resize and re-center the window and record the screen size, and every
 * frame goes to the screen panel. onReaderResult updates the connected state and takes the display
 * connection from the agent. The power action and the close handler both read that connection.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.device.screen.FrameListener;
import com.torlelin.device.screen.ReaderListener;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.deviceactions.listeners.DeviceKeyDispatcher;
import com.torlelin.image.roll.RollManager;
import com.torlelin.licenseutil.LicenseManager3;
import com.incors.plaf.alloy.AlloyRootPaneUI;

import imagestudio.BaseDialog;
import imagestudio.actions.ActionRecorder;
import imagestudio.app.controller.ApplicationController;
import imagestudio.panels.AbstractDeviceWindow;
import imagestudio.panels.buttons.HardwareKeyButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

@Deprecated
public class IPhoneDeviceWindow extends AbstractDeviceWindow implements
		FrameListener, ReaderListener {
	static Logger _log = Logger.getLogger(IPhoneDeviceWindow.class);
	boolean reversed = false;

	@Override
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	private JToolBar toolBar;
	JButton homeButton;
	JButton closeKeyboardButton;
	private JButton powerButton;
	JButton rotateButton;
	private JButton logButton;
	JToggleButton spyButton;
	/**
	 * Display connection refreshed from the agent on each reader result. It is null until the
	 * first result and again after the window closes, and PowerAction and WindowCloseHandler check
	 * it for null before use.
	 */
	DisplayConnection device;
	/**
	 * The constructor's device cast to IosDevice, so any other device type fails the constructor
	 * with ClassCastException.
	 */
	IosDevice agent;
	/**
	 * Size of the last frame that caused a relayout; starting at 0x0 makes any non-empty first
	 * frame count as a change.
	 */
	private Dimension lastSize = new Dimension(0, 0);

	/**
	 * Set by the first frame and never cleared; isSized reports it.
	 */
	private boolean sized = false;

	public IPhoneDeviceWindow(AbstractDevice device) {
		super(device, com.torlelin.imagestudio.model.DeviceType.IPHONE);
		// These three buttons must exist before initialize, which only configures them; the home,
		// close-keyboard and rotate buttons are created inside initialize.
		this.toolBar = new JToolBar();
		this.powerButton = new JButton();
		this.logButton = new JButton();
		this.spyButton = new JToggleButton();
		// Must be assigned before initialize, which hands agent to the key buttons and to
		// installDeviceActions.
		this.agent = (IosDevice) device;
		setUndecorated(false);

		JRootPane rootPane = getRootPane();
		rootPane.setUI(new AlloyRootPaneUI());
		rootPane.setBorder(BaseDialog.BORDER);
		rootPane.setWindowDecorationStyle(JRootPane.FRAME);

		initialize();
		// Created after initialize and added to the current focus manager, which offers it key
		// events before the focused component sees them.
		this.keyDispatcher = new DeviceKeyDispatcher(device, this);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(
				this.keyDispatcher);

	}

	@Override
	public void onFrame(DeviceFrame frame) {
		// Called for each decoded frame; landscape below is true only when width exceeds height,
		// so a square frame counts as portrait.
		Dimension size = new Dimension(frame.getWidth(), frame.getHeight());
		BufferedImage image = frame.image;
		boolean landscape = (size.width > size.height);
		if (!sized) {
			sized = true;
		}
		// Relayout happens only on a size change, for example a first 320x480 frame compared
		// against the initial 0x0.
		if ((size.width != lastSize.width) || (size.height != lastSize.height)) {
			screenPanel.setPreferredSize(size);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			double max = Math.max(size.width, size.height);
			// fit the device screen into 80% of the display height
			double scale = screenSize.height * 0.8 / max;
			// Worked example: on a display 1080 pixels high, a 320x480 frame gives scale
			// 1080*0.8/480 = 1.8, so the panel prefers 576x864.
			screenPanel.setBaseScale(scale);
			screenPanel.setPreferredSize(new Dimension((int) (size.getWidth() * scale), (int) (size
					.getHeight() * scale)));
			// Revalidating the toolbar and packing again makes the window fit the scaled panel and
			// the buttons added after the first pack in initialize.
			toolBar.revalidate();
			pack();
			setLocationRelativeTo(ApplicationController.getInstance()
					.getFrame());
			this.toFront();

			lastSize.setSize(size.width, size.height);

			// Dimension.getWidth and getHeight return doubles, so the stored text reads like
			// "320.0x480.0".
			DeviceInfoProvider.getInstance().getGenericInfo(agent)
					.setScreenSize(size.getWidth() + "x" + size.getHeight());
		}
		// Every frame, resized or not, reaches the panel together with its landscape flag.
		screenPanel.updateImage(size, image, landscape);
	}

	@Override
	public void onReaderResult(Device device, boolean result) {
		// Runs on every reader result, so the cached device can change from one result to the
		// next.
		screenPanel.setConnected(result);
		// the connection whose screen this window shows (power button, close)
		this.device = agent.getAgentInfo();

	}

	/**
	 * True once any frame has arrived.
	 */
	public boolean isSized() {
		return sized;
	}

	@Override
	public void initialize() {
		// Only the home and close-keyboard buttons get this 35x35 size; the other buttons keep
		// their natural size.
		final Dimension buttonDimension = new Dimension(35, 35);

		this.homeButton = new HardwareKeyButton(agent,HardwareKey.Home);
		// Toolbar buttons are made non-focusable so that clicking them does not take keyboard
		// focus.
		this.homeButton.setFocusable(false);
		this.homeButton.setIcon(ActionRecorder
				.loadIcon("/imagestudio/resources/ico_home"));
		this.homeButton.setPreferredSize(buttonDimension);
		this.homeButton.setToolTipText("Home");
		this.homeButton.setEnabled(true);

		this.closeKeyboardButton = new HardwareKeyButton(agent,HardwareKey.CloseKeyboard);
		this.closeKeyboardButton.setFocusable(false);

		this.closeKeyboardButton.setIcon(ActionRecorder
				.loadIcon("/imagestudio/resources/ico_close_keyboard"));
		this.closeKeyboardButton.setPreferredSize(buttonDimension);
		this.closeKeyboardButton.setToolTipText("Close Keyboard");
		this.closeKeyboardButton.setEnabled(true);
		
		this.logButton.setFocusable(false);
		this.logButton.setIcon(ActionRecorder
				.loadIcon("/imagestudio/resources/ico_log"));
		this.logButton.setToolTipText("Device Log");
		this.logButton.addActionListener(new DeviceLogAction(this));

		this.powerButton.setFocusable(false);
		this.powerButton.setIcon(ActionRecorder
				.loadIcon("/imagestudio/resources/ico_radiobutton"));
		this.powerButton.setToolTipText("Power");

		this.powerButton.addActionListener(new PowerAction(this));

		this.rotateButton = new HardwareKeyButton(agent, HardwareKey.ChangeOrientation);
		this.rotateButton.setFocusable(false);
		this.rotateButton.setIcon(ActionRecorder
				.loadIcon("/imagestudio/resources/ico_rotate"));
		this.rotateButton.setToolTipText("Toggle Orientation");
		
		this.toolBar.setFloatable(false);

		setIconImage(ActionRecorder.loadIcon(
				"/imagestudio/resources/AddDeviceAction").getImage());
		// Disposing the window, rather than hiding it, fires windowClosed, where
		// WindowCloseHandler closes the display connection.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowCloseHandler(this));
		getContentPane().setLayout(new BorderLayout());
		// The toolbar sits at the bottom and the status bar at the top.
		getContentPane().add(this.toolBar, BorderLayout.SOUTH);
		getContentPane().add(statusBar, BorderLayout.NORTH);
		if (scrollable) {
			getContentPane().add(new JScrollPane(screenPanel), BorderLayout.CENTER);
		} else {
			getContentPane().add(screenPanel, BorderLayout.CENTER);
		}
		// This pack runs before the toolbar has any buttons; the first frame in onFrame
		// revalidates the toolbar and packs again.
		pack();

		screenPanel.installDeviceActions(agent);
		
		this.spyButton.setFocusable(false);
		this.spyButton.setText(null);
		this.spyButton.setIcon(ActionRecorder
				.loadIcon("/imagestudio/resources/ico_spy"));
		this.spyButton.setToolTipText("Object Spy");
		this.spyButton.addActionListener(new SpyAction(this));

		// The toolbar lays its buttons out in a single horizontal row, in the order they are added
		// below.
		this.toolBar.setLayout(new BoxLayout(this.toolBar, BoxLayout.X_AXIS));

		this.toolBar.add(homeButton);
		this.toolBar.add(closeKeyboardButton);
		this.toolBar.add(powerButton);
		this.toolBar.add(new JToolBar.Separator());
		this.toolBar.add(rotateButton);
		// Spy is hidden under a restricted license, or in manual mode outside trial mode while the
		// manual multiplier is off. For example, manual mode with trial mode on still shows it.
		boolean hideSpy = (LicenseManager3.getCurrentLicense().isRestricted())
				|| (
		(StudioConfig.manualMode) && (!StudioConfig.trialMode) &&
				(!RollManager.isManualMultiplierEnabled()));
		if (!hideSpy) {
			this.toolBar.add(spyButton);
		}
		// The log button appears only for real devices, never for an emulator.
		if (!agent.isEmulator()) {
			this.toolBar.add(logButton);
		}

		// The manual-mode button is added last and is followed by a trailing separator.
		if (StudioConfig.manualMode) {
			this.toolBar.add(manualModeButton);
			this.toolBar.add(new JToolBar.Separator());
		}
	}

	@Override
	protected void refresh() {
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	protected ActionListener createKeyListener() {
		 throw new UnsupportedOperationException("Unimplemented yet!");
	}
	
	

	public String getDeviceName() {
		return this.agent.getDeviceInfo().toString();
	}

	@Override
	public void onEvent(Object source, Object value) {

	}

}
