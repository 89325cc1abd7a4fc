package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.android.adb.screen.ui.DeviceScreenPanel;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.DeviceType;

import imagestudio.ImageStudioApp;
import imagestudio.actions.ActionRecorder;
import imagestudio.panels.buttons.DeviceKeyButton;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Base of a device's window: the device it shows and the platform type.
 */
public abstract class DeviceScreenDialog extends JDialog implements DeviceWindow {
	protected AbstractDevice device;
	protected final DeviceType deviceType;
	protected final WindowRecorder windowRecorder = new WindowRecorder(this);

	protected final Dimension buttonSize = new Dimension(28, 28);
	public DeviceScreenPanel screenPanel;
	protected final JToolBar toolBar = new JToolBar();
	public final StatusBar statusButton = new StatusBar();
	public JToggleButton spyButton;
	protected JToggleButton manualModeButton;
	protected JButton optionsButton;
	protected final JPopupMenu extrasMenu = new JPopupMenu();
	protected JMenuItem leadingMenuItem;
	protected JMenuItem middleMenuItem;
	protected JMenuItem trailingMenuItem;

	public DeviceScreenDialog(AbstractDevice device, DeviceType deviceType) {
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
		return screenPanel;
	}

	/** Shows the message (such as the command running on the device) in the status line. */
	@Override
	public void setStatusMessage(String s) {
		statusButton.setMessage(s);
	}

	@Override
	public void bindDevice(Device device) {
		this.device = (AbstractDevice) device;
		setTitle(DeviceWindows.titleOf(device));
	}

	/** Builds the window's parts: the screen and the buttons every device window has. */
	public void initialize() {
		// Built here rather than in a separate step, so initialize must run before initLayout and
		// getSurface.
		screenPanel = new DeviceScreenPanel(null, device, deviceType);
		spyButton = new JToggleButton(ActionRecorder.loadIcon("/imagestudio/resources/ico_spy"));
		spyButton.setToolTipText("Object Spy");
		manualModeButton = DeviceWindows.manualModeButton(this);
		optionsButton = AbstractScreenFrame.button("/imagestudio/resources/menu", "Options", buttonSize);
		// Opens the menu just below the button, aligned with its left edge.
		optionsButton.addActionListener(e -> extrasMenu.show(optionsButton, 0, optionsButton.getHeight()));
		// Back, Home and Search become menu items here rather than tool bar buttons.
		leadingMenuItem = keyItem(HardwareKey.Back);
		middleMenuItem = keyItem(HardwareKey.Home);
		trailingMenuItem = keyItem(HardwareKey.Search);
	}

	/** A menu item that presses and releases one of the device's hardware keys. */
	private JMenuItem keyItem(HardwareKey key) {
		// Each item has its own key button, bound to the device the dialog has when it is built.
		DeviceKeyButton keyButton = new DeviceKeyButton(device, key);
		JMenuItem item = new JMenuItem(key.toString(), ActionRecorder.loadIcon(key.getIconPath()));
		item.addActionListener(e -> keyButton.press());
		return item;
	}

	/** The platform's tool bar; placed above the screen. */
	protected JComponent buildToolBar() {
		return toolBar;
	}

	/** When the window runs on its own: the settings, the licence check and the look and feel, as the program's start. */
	protected static void initApplication(String[] args) {
		// Settings must be initialised before the licence check, and the look and feel is set only
		// once the check passes.
		AppConfiguration.init(AppConfiguration.getProductName2());
		if (!ImageStudioApp.checkLicense())
			System.exit(1);
		new imagestudio.lnf.StudioLookAndFeel();
	}

	/** Places the window's parts. */
	protected void initLayout() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(buildToolBar(), BorderLayout.NORTH);
		getContentPane().add(screenPanel, BorderLayout.CENTER);
		setTitle(DeviceWindows.titleOf(device));
		pack();
	}

	/** Wires the window's listeners; a window that is a frame or reader listener gets its device's screen. */
	protected void registerListeners() {
		// Makes this the active view. If it is a Listener, it also follows its device's screen,
		// and it leaves both when closed.
		DeviceWindows.register(this);
	}

	/** Shows the screen model's state. */
	protected void refreshScreenModel() {
		// Only repaints here; subclasses override it with their own refresh.
		repaint();
	}

	/** Updates the tool bar's buttons. */
	protected void refreshToolBar() {
		repaint();
	}

	/** Called when the screen's resize mode changes. */
	public void onStateChange(Object oldMode, Object newMode) {
		repaint();
	}
}
