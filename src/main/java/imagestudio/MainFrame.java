package imagestudio;

import com.torlelin.License.LicenseMessageDialog;
import com.torlelin.License.LicenseNotifier;
import com.torlelin.application.StudioConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.fields.CapabilityFieldsController;
import com.torlelin.image.agent.appium.CapabilityManager;
import com.torlelin.image.report.ReportDialog;
import com.torlelin.image.report.ReportRecorder;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppRepository;
import com.torlelin.imagestudio.model.FileProject;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.ToolType;
import com.torlelin.licenseutil.LicenseManager3;

import imagestudio.actions.ActionRecorder;
import imagestudio.actions.AddDeviceAction;
import imagestudio.actions.DeviceActions;
import imagestudio.actions.ExitAction;
import imagestudio.actions.ReportBugAction;
import imagestudio.actions.TableActions;
import imagestudio.panels.DeviceLogPanel;
import imagestudio.panels.DeviceWindow;
import imagestudio.panels.PanelRegistry;
import imagestudio.report.events.log.EventRecorder;
import imagestudio.scriptbuilder.ScriptBuilder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The studio's main window: the menus, the tool bar and the device table.
 */
public class MainFrame extends JFrame {
	/**
	 * Built during field initialisation, before the constructor body creates the menus.
	 */
	private final MainPanel mainPanel = new MainPanel();

	public MainFrame() {
		super(StudioConfig.pname);
		ImageIcon icon = ActionRecorder.getIcon("/imagestudio/resources/ProductIcon_M_16x16");
		if (icon != null) {
			setIconImage(icon.getImage());
		}
		setJMenuBar(createMenuBar());
		setContentPane(mainPanel);
		// The report view is owned by this window.
		ReportRecorder.getInstance().setView(new ReportDialog(this));
		// Closing goes through the exit action instead of simply disposing the frame.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				ExitAction.getInstance().actionPerformed(null);
			}
		});
		setMinimumSize(new Dimension(640, 420));
		pack();
		setLocationRelativeTo(null);
	}

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		file.add(item("Open Device", e -> openSelectedDevice()));
		file.addSeparator();
		file.add(item("New Project", e -> ProjectManager.getInstance().createNewProject()));
		file.add(item("Open Project...", e -> {
			JFileChooser chooser = FileChooserFactory.create("project",
					ProjectManager.getInstance().findNewProjectDirectory().getParent(), true);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				openProject(chooser.getSelectedFile());
			}
		}));
		JMenu recent = new JMenu("Recent Projects");
		recent.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// Rebuilt every time the menu opens so it lists the current recent projects.
				recent.removeAll();
				for (String dir : ProjectManager.getInstance().getRecentProjects()) {
					recent.add(item(dir, a -> openProject(new File(dir))));
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		file.add(recent);
		file.add(item("Close Project", e -> ProjectManager.getInstance().closeProject(false)));
		file.addSeparator();
		file.add(new JMenuItem(ExitAction.getInstance()));
		bar.add(file);

		JMenu tools = new JMenu("Tools");
		tools.add(item("Proxy Settings...", e -> ProxySettings.getInstance().showDialog(this)));
		tools.add(item("Cloud Server...", e -> LicenseMessageDialog.showCloudServerPropertiesDialog()));
		tools.add(item("External Tools...", e -> ToolRegistry.startConnect(false, ToolType.TEST)));
		tools.add(new JMenuItem(new ReportBugAction()));
		bar.add(tools);

		JMenu help = new JMenu("Help");
		help.add(item("License Status...", e -> LicenseNotifier.showLicenseStatus(LicenseManager3.getCurrentLicense(), false, null)));
		bar.add(help);
		return bar;
	}

	private static JMenuItem item(String text, ActionListener listener) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(listener);
		return item;
	}

	private void openSelectedDevice() {
		Device device = TableActions.getInstance().getSelectedDevice();
		if (device == null) {
			// Nothing is opened without a device selected in the table.
			Dialogs.showMessage("Please select a device.", "Open Device");
			return;
		}
		// The device log is shown only when opening succeeds.
		if (DeviceActions.openDevice(device.getDeviceInfo().getName(), this, true)) {
			mainPanel.deviceLog.showLog((AbstractDevice) device);
		}
	}

	/** Makes the folder the current project once the open project closes; a folder that holds no project is refused. */
	private void openProject(File dir) {
		ProjectManager projects = ProjectManager.getInstance();
		// A folder that holds no project is refused before the open project is touched.
		if (!projects.isProjectDirectory(dir)) {
			Dialogs.showMessage(dir + " is not a project folder.", "Open Project");
		} else if (projects.closeProject(false)) {
			projects.setCurrentProject(FileProject.load(dir));
		}
	}

	public MainPanel getMainPanel() {
		return mainPanel;
	}

	/** The device window the user works in, or null. */
	public DeviceWindow getSelectedPanel() {
		return PanelRegistry.getInstance().getActiveView();
	}

	/** Reads the devices again and repaints. */
	public void refreshView() {
		TableActions.getInstance().refresh();
		repaint();
	}

	/**
	 * The applications and the capability fields of the one selected, for the device selected in the
	 * device table (CapabilityManager's device); choosing another device shows that device's fields.
	 */
	private static JComponent createCapabilitiesPanel() {
		// Reloaded so the list shows the applications as they are now.
		AppRepository.getInstance().reload();
		JList<AppPackage> apps = new JList<>(AppRepository.getInstance().listApps(true).toArray(new AppPackage[0]));
		JPanel fields = new JPanel(new BorderLayout());
		// The listener is set before the device supplier so field updates have a target.
		CapabilityManager.MANAGER.setListener(new CapabilityFieldsController(fields));
		CapabilityManager.MANAGER.setDevice(TableActions.getInstance()::getSelectedDevice);
		apps.addListSelectionListener(e -> CapabilityManager.MANAGER.applicationSelected(apps.getSelectedValue()));
		// A new device selection re-sends the selected application so the fields follow that
		// device; with none selected, null is sent.
		TableActions.getInstance().getDeviceTable().getSelectionModel().addListSelectionListener(
				e -> CapabilityManager.MANAGER.applicationSelected(apps.getSelectedValue()));
		return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(apps), new JScrollPane(fields));
	}

	/**
	 * The main window's content: the tool bar above the devices (with Add Device), the script, the event log,
	 * the capabilities and the log of the device opened last.
	 */
	public class MainPanel extends JPanel {
		private final MainToolBar toolBar = new MainToolBar();
		/**
		 * Package-private so the frame can show the log of the device it opens.
		 */
		final DeviceLogPanel deviceLog = new DeviceLogPanel();

		MainPanel() {
			super(new BorderLayout());
			add(toolBar, BorderLayout.NORTH);
			JTabbedPane tabs = new JTabbedPane();
			JPanel devices = new JPanel(new BorderLayout());
			JToolBar deviceBar = new JToolBar();
			deviceBar.setFloatable(false);
			deviceBar.add(new JButton(new AddDeviceAction()));
			devices.add(deviceBar, BorderLayout.NORTH);
			devices.add(new JScrollPane(TableActions.getInstance().getDeviceTable()), BorderLayout.CENTER);
			tabs.addTab("Devices", devices);
			tabs.addTab("Script", ScriptBuilder.getInstance());
			tabs.addTab("Events", new JScrollPane(EventRecorder.createView()));
			tabs.addTab("Capabilities", createCapabilitiesPanel());
			tabs.addTab("Device Log", deviceLog);
			tabs.setPreferredSize(new Dimension(640, 360));
			add(tabs, BorderLayout.CENTER);
		}

		public MainToolBar getToolBar() {
			return toolBar;
		}
	}

	/** The main tool bar; its Report button (shows the report) is enabled while the report records. */
	public class MainToolBar extends JToolBar {
		private final JButton reportButton = new JButton("Report");

		MainToolBar() {
			setFloatable(false);
			JButton open = new JButton("Open Device");
			open.addActionListener(e -> openSelectedDevice());
			add(open);
			// Stays disabled until setReportEnabled(true).
			reportButton.setEnabled(false);
			reportButton.addActionListener(e -> {
				// There may be no report view yet.
				if (ReportRecorder.getInstance().getView() != null) {
					ReportRecorder.getInstance().getView().setVisible(true);
				}
			});
			add(reportButton);
		}

		public void setReportEnabled(boolean enabled) {
			reportButton.setEnabled(enabled);
		}
	}
}
