package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.android.adb.screen.ui.DeviceScreenPanel;
import com.torlelin.image.agent.android.adb.screen.ui.PropertiesDialog;
import com.torlelin.image.deviceactions.listeners.DeviceKeyDispatcher;
import com.torlelin.imagestudio.model.DeviceType;

import imagestudio.actions.ActionRecorder;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Base of a device's window: the device it shows and the platform type.
 */
public abstract class BaseDevicePanel extends JFrame implements DeviceWindow {
	protected AbstractDevice device;
	protected final DeviceType deviceType;
	/**
	 * Holds this window before the constructor body runs; it reads the screen view only when a
	 * recording starts or ends, so screenView may still be null here.
	 */
	protected final WindowRecorder windowRecorder = new WindowRecorder(this);

	protected final Dimension buttonSize = new Dimension(28, 28);
	protected boolean fitToWindow;
	public DeviceFrame currentFrame;
	public DeviceScreenPanel screenView;
	public PropertiesDialog propertiesDialog;
	public final StatusBar statusBar = new StatusBar();
	protected final JToolBar toolBar = new JToolBar();
	protected final JToolBar toolBars = new JToolBar(JToolBar.VERTICAL);
	public final JPanel toolBarPanel = new JPanel();
	protected DeviceKeyDispatcher keyDispatcher;
	public JButton inspectButton;
	public JButton settingsButton;
	public JToggleButton spyToggle;
	protected JToggleButton manualButton;
	protected JButton recordButton;
	protected JButton homeButton;
	protected JButton rotateButton;
	protected JButton unlockButton;
	protected JToggleButton tapButton;
	protected JToggleButton swipeButton;
	protected JButton webViewButton;
	public final JCheckBox webViewCheckBox = new JCheckBox("Skip web views");

	public BaseDevicePanel(AbstractDevice device, DeviceType deviceType) {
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
		// Only an AbstractDevice can be bound; any other Device type throws ClassCastException
		// here.
		this.device = (AbstractDevice) device;
		setTitle(DeviceWindows.titleOf(device));
	}

	/** The device's session and device, after each (re)connection. */
	@Override
	public void bindObjects(Object session, Object device) {
		setContext(session, device);
	}

	/** The web view controls follow whether the device's web view is ready. */
	@Override
	public void setWindowEnabled(boolean b) {
		// webViewButton is created in initialize, so that must have run before this is called.
		webViewButton.setEnabled(b);
	}

	/** Builds the window's parts: the buttons every device window has. */
	public void initialize() {
		// The device's key buttons below are given the device bound at this point; a later
		// bindDevice does not rebuild them.
		inspectButton = AbstractScreenFrame.button("/imagestudio/resources/spy", "Inspect", buttonSize);
		spyToggle = new JToggleButton(ActionRecorder.loadIcon("/imagestudio/resources/ico_spy"));
		spyToggle.setToolTipText("Object Spy");
		// Inspect and the web views button both just click the spy toggle, so all three share its
		// listeners and its selected state.
		inspectButton.addActionListener(e -> spyToggle.doClick());
		manualButton = DeviceWindows.manualModeButton(this);
		settingsButton = AbstractScreenFrame.button("/imagestudio/resources/menu", "Settings", buttonSize);
		settingsButton.addActionListener(e -> AbstractScreenFrame.showSettings(this));
		recordButton = AbstractScreenFrame.button("/imagestudio/resources/RecordAction.24", "Record", buttonSize);
		recordButton.addActionListener(e -> AbstractScreenFrame.toggleRecording());
		homeButton = AbstractScreenFrame.keyButton(device, HardwareKey.Home, buttonSize);
		rotateButton = AbstractScreenFrame.keyButton(device, HardwareKey.ChangeOrientation, buttonSize);
		unlockButton = AbstractScreenFrame.keyButton(device, HardwareKey.Unlock, buttonSize);
		// Tap starts selected, and the ButtonGroup keeps at most one of tap and swipe selected.
		tapButton = new JToggleButton("Tap", true);
		swipeButton = new JToggleButton("Swipe");
		ButtonGroup touch = new ButtonGroup();
		touch.add(tapButton);
		touch.add(swipeButton);
		webViewButton = AbstractScreenFrame.button("/imagestudio/resources/ico_webview", "Web views", buttonSize);
		webViewButton.addActionListener(e -> spyToggle.doClick());
		webViewCheckBox.setEnabled(false);
	}

	/** Creates the window's components; called after initialize. */
	protected void initComponents() {
		// screenView exists only after this, and layoutComponents, getSurface and hideSpy all use
		// it, so this must run before them.
		screenView = new DeviceScreenPanel(this, device, deviceType);
	}

	/** The platform's tool bar; placed above the screen. */
	protected JComponent buildToolBar() {
		return toolBar;
	}

	/** Places the components. */
	protected void layoutComponents() {
		getContentPane().setLayout(new BorderLayout());
		// Subclasses override buildToolBar to supply their own bar; the base one is empty.
		getContentPane().add(buildToolBar(), BorderLayout.NORTH);
		getContentPane().add(screenView, BorderLayout.CENTER);
		// The side bar stays fixed at the east edge and can't be dragged out.
		toolBars.setFloatable(false);
		getContentPane().add(toolBars, BorderLayout.EAST);
		setTitle(DeviceWindows.titleOf(device));
		// pack sizes the window from its children's preferred sizes, so every component and the
		// title must be in place first.
		pack();
	}

	/** Leaves object spy: the properties dialog closes and the screen stops showing the dump. */
	public void hideSpy() {
		if (propertiesDialog != null) {
			propertiesDialog.dispose();
			propertiesDialog = null;
		}
		// Needs screenView, so initComponents must already have run.
		screenView.setDumpHandler(null);
		screenView.setWebViewMode(false);
		screenView.repaint();
	}

	/** Wires the window's listeners; called last. */
	protected void initListeners() {
		// Registering makes this the active view and adds the close listener that unregisters it.
		DeviceWindows.register(this);
	}

	/** Adds the platform's items to the tool bar. */
	protected void addToolBarItems() {
	}

	/** Binds the window to a new session of its device. */
	public void setContext(Object session, Object device) {
		// A null or any other object is ignored and the device kept. The session is unused here,
		// and unlike bindDevice the title isn't changed.
		if (device instanceof AbstractDevice) {
			this.device = (AbstractDevice) device;
		}
	}
}
