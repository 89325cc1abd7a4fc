package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.image.agent.ConfigurationDialog;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.android.adb.screen.ui.DeviceScreenPanel;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.deviceactions.listeners.DeviceKeyDispatcher;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.recorder.RecordingManager;

import imagestudio.actions.ActionRecorder;
import imagestudio.panels.buttons.DeviceKeyButton;
import imagestudio.scriptbuilder.ScreenshotCopyAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Base of a device's window: the device it shows and the platform type.
 */
public abstract class AbstractScreenFrame extends JFrame implements DeviceWindow {
	public AbstractDevice device;
	protected final DeviceType deviceType;
	/**
	 * Device and deviceType are still null when this receives the window: field initializers run
	 * before the constructor body.
	 */
	protected final WindowRecorder windowRecorder = new WindowRecorder(this);

	/**
	 * Size of every button made through button() and keyButton().
	 */
	protected final Dimension buttonSize = new Dimension(28, 28);
	protected boolean keepOriginalSize;
	/**
	 * One worker thread: submitted tasks run one at a time, in order.
	 */
	public final ExecutorService executor = Executors.newSingleThreadExecutor();
	public DeviceScreenPanel screenView;
	public PropertiesDialog propertiesDialog;
	public final StatusBar statusBar = new StatusBar();
	public final JPanel controlsPanel = new JPanel(new BorderLayout());
	protected final JToolBar toolBar = new JToolBar();
	protected final JToolBar sideToolBar = new JToolBar(JToolBar.VERTICAL);
	protected final List<AbstractButton> deviceButtons = new ArrayList<>();
	protected DeviceKeyDispatcher keyDispatcher;
	public JButton homeButton;
	public JButton powerButton;
	protected JButton unlockButton;
	protected JButton rotateButton;
	protected JButton recentAppsButton;
	protected JButton keyboardButton;
	protected JButton volumeUpButton;
	protected JButton volumeDownButton;
	public JToggleButton objectSpyToggle;
	protected JToggleButton manualModeButton;
	protected JButton settingsButton;
	protected JButton optionsButton;
	protected JButton recordButton;
	protected JButton captureButton;
	protected JButton dumpButton;
	protected JButton zoomInButton;
	protected JButton zoomOutButton;

	/**
	 * The screen view and buttons stay null until initialize runs.
	 */
	public AbstractScreenFrame(AbstractDevice device, DeviceType deviceType) {
		this.device = device;
		this.deviceType = deviceType;
	}

	@Override
	public AbstractDevice getDevice() {
		return device;
	}

	@Override
	public WindowRecorder getWindowRecorder() {
		return windowRecorder;
	}

	@Override
	public DeviceScreenPanel getSurface() {
		return screenView;
	}

	/** Shows the message (such as the command running on the device) in the status line. */
	@Override
	public void setStatusMessage(String s) {
		statusBar.setMessage(s);
	}

	@Override
	public void bindDevice(Device device) {
		this.device = (AbstractDevice) device;
		setTitle(DeviceWindows.titleOf(device));
	}

	/** Builds the window's parts: the screen view and the buttons every device window has. */
	public void initialize() {
		// The capture and zoom buttons use this view when clicked; exitObjectSpy needs it too.
		screenView = new DeviceScreenPanel(this, device, deviceType);
		homeButton = keyButton(HardwareKey.Home);
		powerButton = keyButton(HardwareKey.Power);
		unlockButton = keyButton(HardwareKey.Unlock);
		rotateButton = keyButton(HardwareKey.ChangeOrientation);
		recentAppsButton = keyButton(HardwareKey.RecentApps);
		keyboardButton = keyButton(HardwareKey.CloseKeyboard);
		volumeUpButton = keysButton("Volume up", "{volume_up}");
		volumeDownButton = keysButton("Volume down", "{volume_down}");
		objectSpyToggle = new JToggleButton(ActionRecorder.loadIcon("/imagestudio/resources/ico_spy"));
		objectSpyToggle.setToolTipText("Object Spy");
		dumpButton = button("/imagestudio/resources/ico_spy", "Object Spy");
		// Goes through the toggle, so its state flips and its listeners run as if it were clicked.
		dumpButton.addActionListener(e -> objectSpyToggle.doClick());
		manualModeButton = DeviceWindows.manualModeButton(this);
		settingsButton = button("/imagestudio/resources/menu", "Settings");
		settingsButton.addActionListener(e -> showSettings());
		optionsButton = button("/imagestudio/resources/menu", "Options");
		// Settings and Options open the same dialog.
		optionsButton.addActionListener(e -> showSettings());
		recordButton = button("/imagestudio/resources/RecordAction.24", "Record");
		recordButton.addActionListener(e -> toggleRecording());
		captureButton = button("/imagestudio/resources/CaptureAction", "Copy the screen");
		// The screen is copied at the click, not when the button is made.
		captureButton.addActionListener(e -> new ScreenshotCopyAction(screenView.renderImageCopy()).actionPerformed(e));
		zoomInButton = button(null, "Zoom in");
		zoomInButton.setText("+");
		// 1.25 and 0.8 undo each other: 1.0 → 1.25 → 1.0.
		zoomInButton.addActionListener(e -> zoom(1.25));
		zoomOutButton = button(null, "Zoom out");
		zoomOutButton.setText("-");
		zoomOutButton.addActionListener(e -> zoom(0.8));
	}

	/** The platform's tool bar; placed above the screen. */
	protected JComponent createToolbar() {
		return toolBar;
	}

	/** Places the window's parts; called after initialize. */
	protected void buildLayout() {
		// Subclasses supply their bar through createToolbar; the base gives the empty tool bar.
		controlsPanel.add(createToolbar(), BorderLayout.NORTH);
		getContentPane().add(controlsPanel, BorderLayout.NORTH);
		getContentPane().add(screenView, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		setTitle(DeviceWindows.titleOf(device));
		pack();
	}

	/** Puts the side tool bar (volume, unlock, power) beside the screen. */
	protected void layoutToolBars() {
		sideToolBar.setFloatable(false);
		// BorderLayout holds one component per side; whichever of this and updateDeviceButtons
		// adds last takes the east.
		getContentPane().add(sideToolBar, BorderLayout.EAST);
	}

	/** Shows only the device buttons whose key the device's platform has. */
	protected void updateDeviceButtons() {
		// A new bar per call; each button moves into it from its earlier parent.
		JToolBar deviceBar = new JToolBar(JToolBar.VERTICAL);
		deviceBar.setFloatable(false);
		for (AbstractButton b : deviceButtons) {
			// Buttons without a key are always shown.
			HardwareKey key = b instanceof DeviceKeyButton ? ((DeviceKeyButton) b).getKey() : null;
			// A key without device types belongs to every platform.
			boolean shown = key == null || key.getDeviceTypes() == null;
			for (int i = 0; !shown && i < key.getDeviceTypes().length; i++) {
				// Compared as text: the type's name against deviceType's toString, "null" when
				// deviceType is null.
				shown = key.getDeviceTypes()[i].name().equals(String.valueOf(deviceType));
			}
			if (shown) {
				deviceBar.add(b);
			}
		}
		getContentPane().add(deviceBar, BorderLayout.EAST);
	}

	/** The device's screen injector changed (null: disconnected). */
	public void injectorChanged(Object newInjector, Object previous) {
	}

	/** Leaves object spy: the properties dialog closes and the screen stops showing the dump. */
	public void exitObjectSpy() {
		if (propertiesDialog != null) {
			propertiesDialog.dispose();
			propertiesDialog = null;
		}
		// Needs initialize to have run; screenView is null before.
		screenView.setDumpHandler(null);
		screenView.setWebViewMode(false);
		screenView.repaint();
	}

	private void zoom(double factor) {
		// New scale = current rate × factor, e.g. 0.8 × 1.25 = 1.0; there is no lower or upper
		// limit.
		screenView.setBaseScale(screenView.getRate() * factor);
		screenView.revalidate();
		pack();
	}

	/** Starts a recording (the recording manager asks for the device), or ends the one running. */
	static void toggleRecording() {
		// A new thread per click; the event thread does not wait for recording to start or stop.
		new Thread(() -> {
			RecordingManager recording = RecordingManager.getInstance();
			if (recording.isRecording()) {
				recording.stopAndCollect();
			} else {
				recording.beginRecording();
			}
		}, "Recording").start();
	}

	private void showSettings() {
		showSettings(this);
	}

	static void showSettings(JFrame owner) {
		ConfigurationDialog dialog = new ConfigurationDialog(owner);
		// Positioned before showing, so it opens centred on the owner.
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	private JButton keyButton(HardwareKey key) {
		return keyButton(device, key, buttonSize);
	}

	static JButton keyButton(AbstractDevice device, HardwareKey key, Dimension size) {
		JButton b = new DeviceKeyButton(device, key);
		b.setIcon(ActionRecorder.loadIcon(key.getIconPath()));
		b.setPreferredSize(size);
		return b;
	}

	private JButton keysButton(String tip, String keys) {
		JButton b = button(null, tip);
		// "+" for tips ending in "up", else "-": "Volume up" → "+".
		b.setText(tip.endsWith("up") ? "+" : "-");
		// Reads device at the click, so a device set later by bindDevice is used.
		b.addActionListener(e -> device.performGesture(keys, null, -1, false, -1, -1));
		return b;
	}

	private JButton button(String icon, String tip) {
		return button(icon, tip, buttonSize);
	}

	static JButton button(String icon, String tip, Dimension size) {
		// A null icon gives a plain button, labelled by setText.
		JButton b = icon == null ? new JButton() : new JButton(ActionRecorder.loadIcon(icon));
		b.setToolTipText(tip);
		b.setFocusable(false);
		b.setPreferredSize(size);
		return b;
	}

	/** Wires the window's listeners; called last. A window that is a frame or reader listener gets its device's screen. */
	protected void initListeners() {
		// Called last, so the window is registered only once its parts exist.
		DeviceWindows.register(this);
	}

	/** Repaints the device's screen. */
	protected void refreshScreen() {
		repaint();
	}
}
