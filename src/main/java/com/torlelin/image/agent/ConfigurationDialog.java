/*
 * Modal dialog that collects agent run settings: device, project directory, host, port, port
 * search, idle time, reports directory and test name. The constructor creates the components with
 * defaults, lays them out on a form grid and wires the OK, Cancel and Advanced listeners, which
 * set the package-visible cancelled and advanced fields. After the dialog closes, the caller reads
 * isCancelled and then the positional array from getValues.
 */
package com.torlelin.image.agent;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.imagestudio.model.ProjectManager;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.BaseDialog;
import imagestudio.actions.TableActions;
import imagestudio.panels.PanelRegistry;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ConfigurationDialog extends BaseDialog {

	private javax.swing.JLabel hostLabel = null;
	private javax.swing.JTextField hostField = null;
	private javax.swing.JLabel portLabel = null;
	private javax.swing.JTextField portField = null;
	private javax.swing.JLabel baseDirLabel = null;
	private javax.swing.JTextField baseDirField = null;

	private javax.swing.JLabel deviceLabel = null;
	private javax.swing.JComboBox deviceCombo = null;

	private javax.swing.JLabel findPortLabel = null;
	private javax.swing.JCheckBox findPortCheckBox = null;
	
	private javax.swing.JLabel idleTimeLabel = null;
	private javax.swing.JTextField idleTimeField = null;
	
	private javax.swing.JLabel reportsLabel = null;
	private javax.swing.JTextField reportsField = null;
	
	private javax.swing.JLabel testNameLabel = null;
	private javax.swing.JTextField testNameField = null;
	private JButton cancelButton;
	private JButton advancedButton;
	/**
	 * Tracks which field set is shown; AdvancedActionListener reads it to pick the other view.
	 */
	boolean advanced = false;
	/**
	 * Starts true and only OkActionListener clears it, so pressing Cancel or closing the window
	 * both leave the dialog cancelled.
	 */
	boolean cancelled = true;

	public ConfigurationDialog(java.awt.Frame parent) {
		super(parent, true);
		setTitle("Configuration");
		initComponents();
		buildLayout();
		bindListeners();
		cancelled = true;
	}

	private void initComponents() {

		hostLabel = new javax.swing.JLabel("Host:");
		hostField = new javax.swing.JTextField();
		portLabel = new javax.swing.JLabel("Port:");
		portField = new javax.swing.JTextField();

		idleTimeLabel = new javax.swing.JLabel("Agent idle time:");
		idleTimeField = new javax.swing.JTextField();

		deviceLabel = new javax.swing.JLabel("Device name:");
		deviceCombo = new javax.swing.JComboBox();
		// Needs deviceCombo created first; fills it with the locked devices and sets the initial
		// selection.
		loadDevices();

		findPortLabel = new JLabel("Find agent port:");
		findPortCheckBox = new JCheckBox();

		baseDirLabel = new JLabel("Project base directory:");
		baseDirField = new JTextField();
		
		reportsLabel = new JLabel("Reports directory:");
		reportsField = new JTextField();
		
		testNameLabel = new JLabel("Test name:");
		testNameField = new JTextField();
		
		cancelButton = new javax.swing.JButton();
		cancelButton.setText("Cancel");

		advancedButton = new JButton();
		advancedButton.setText("Advanced...");
		
		hostField.setText("127.0.0.1");
		portField.setText(String.valueOf(8889));
		
		findPortCheckBox.setSelected(false);
		idleTimeField.setText("60000");	
		reportsField.setText("reports");
		// Requires a current project; if getCurrentProject returns null, the constructor fails
		// here.
		baseDirField.setText(ProjectManager.getInstance().getCurrentProject()
				.getDirectory().getAbsolutePath());
		// The suffix holds the current date and time down to seconds, so default test names differ
		// between dialogs opened at different seconds.
		String timeNow = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss").format(new Date());
		testNameField.setText("test" + timeNow);
		// Runs last because it toggles every label and field, so all of them must already exist.
		showBasic();
    }

    private void buildLayout() {
        JPanel dialogPane = (JPanel) getContentPane();
        dialogPane.setBorder(dialogBorder);
        dialogPane.setLayout(new BorderLayout());
        // Columns are label, gap, 150dlu field, gap and spare. The 17 rows alternate content with
        // 3dlu gaps, so content sits in the odd rows 1 to 17.
        FormLayout layout = new FormLayout("left:pref, 6dlu, 150dlu, 4dlu, default", "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");
        JPanel panel = new JPanel(layout);
        panel.setBorder(panelBorder);
        panel.setBackground(panelBackground);
        
        panel.add(deviceLabel, CC.xy(1,1));
        panel.add(deviceCombo, CC.xy(3, 1));

        panel.add(baseDirLabel, CC.xy(1,3));
        panel.add(baseDirField, CC.xy(3, 3));

        panel.add(hostLabel, CC.xy(1,5));
        panel.add(hostField, CC.xy(3, 5));

        panel.add(portLabel, CC.xy(1,7));
        panel.add(portField, CC.xy(3, 7));

        panel.add(findPortLabel, CC.xy(1,9));
        panel.add(findPortCheckBox, CC.xy(3, 9));
        
        panel.add(idleTimeLabel, CC.xy(1,11));
        panel.add(idleTimeField, CC.xy(3, 11));
        
        panel.add(reportsLabel, CC.xy(1,13));
        panel.add(reportsField, CC.xy(3, 13));
        
        panel.add(testNameLabel, CC.xy(1,15));
        panel.add(testNameField, CC.xy(3, 15));
        
        panel.add(advancedButton, CC.xy(1,17));
        
        dialogPane.add(panel, BorderLayout.CENTER);

        FormLayout buttonBarLayout = new FormLayout("$glue, $button, $rgap, $button", "pref");
        // Grouping columns 2 and 4 gives OK and Cancel equal widths; okButton is inherited rather
        // than declared here.
        buttonBarLayout.setColumnGroups(new int[][]{{2, 4}});
        JPanel buttonBar = new JPanel(buttonBarLayout);
        buttonBar.setBorder(buttonBarBorder);
        buttonBar.add(okButton, CC.xy(2, 1));
        buttonBar.add(cancelButton, CC.xy(4, 1));
        dialogPane.add(buttonBar, BorderLayout.SOUTH);
        setResizable(false);
        // Packs to the basic view, which showBasic already applied.
        pack();
    }

    /**
     * Positions are fixed and callers index by them: 0 host, 1 port, 2 base directory, 3 device, 4
     * find-port flag as "true" or "false", 5 idle time, 6 reports directory, 7 test name. Text is
     * returned unparsed, so port and idle time need not be numbers.
     */
    public String[] getValues(){
		int index = 0;
		final String[] values = new String[8];

		values[index++] = hostField.getText();
		values[index++] = portField.getText();
		values[index++] = baseDirField.getText();
		// Empty if no device is selected, for example when no device is locked.
		values[index++] = deviceCombo.getSelectedItem() == null ? "" : deviceCombo.getSelectedItem().toString();
		values[index++] = String.valueOf(findPortCheckBox.isSelected());
		values[index++] = idleTimeField.getText();
		values[index++] = reportsField.getText();
		values[index++] = testNameField.getText();
		return values;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * The basic view shows only the device and project directory rows.
	 */
	final void showBasic() {
		advanced = false;
		advancedButton.setText("Advanced...");		
		
		deviceLabel.setVisible(true);
        deviceCombo.setVisible(true);
        baseDirLabel.setVisible(true);
        baseDirField.setVisible(true);
		
		hostLabel.setVisible(false);
		hostField.setVisible(false);
		portLabel.setVisible(false);
		portField.setVisible(false);
		findPortLabel.setVisible(false);
		findPortCheckBox.setVisible(false);
		idleTimeLabel.setVisible(false);
		idleTimeField.setVisible(false);	
		reportsLabel.setVisible(false);
		reportsField.setVisible(false);
		testNameLabel.setVisible(false);
		testNameField.setVisible(false);
	}

	/**
	 * The advanced view adds port, port search, idle time, reports and test name; the host row
	 * stays hidden in both views.
	 */
	final void showAdvanced() {
		advanced = true;
		advancedButton.setText("Show Basic Configuration");

		deviceLabel.setVisible(true);
	    deviceCombo.setVisible(true);
	    baseDirLabel.setVisible(true);
	    baseDirField.setVisible(true);
		
	    hostLabel.setVisible(false);
		hostField.setVisible(false);
		portLabel.setVisible(true);
		portField.setVisible(true);
		findPortLabel.setVisible(true);
		findPortCheckBox.setVisible(true);
		idleTimeLabel.setVisible(true);
		idleTimeField.setVisible(true);
		reportsLabel.setVisible(true);
		reportsField.setVisible(true);
		testNameLabel.setVisible(true);
		testNameField.setVisible(true);
	}

	private void bindListeners() {
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		cancelButton.addActionListener(new CancelActionListener(this));
		okButton.addActionListener(new OkActionListener(this));
		advancedButton.addActionListener(new AdvancedActionListener(this));
	}
	
	/**
	 * Lists only locked devices. The selection order is: the device whose name matches the panel
	 * registry's selected name; otherwise the last Open device seen, since each match overwrites
	 * firstDevice; otherwise index 0, replaced by the device-table row when exactly one row is
	 * selected. Example: locked devices A (closed), B (open) and C (open) with no registry name
	 * select C.
	 */
	public void loadDevices() {
		try {
			Device selectedDevice = null;
			String deviceName = PanelRegistry.getInstance().getSelectedDeviceName();
			Iterator<Device> it = DeviceManager.getInstance().getDevices().iterator();
			ArrayList<Device> devices = new ArrayList<Device>();
			Device firstDevice = null;
			while (it.hasNext()) {
				Device device = it.next();
				if (!device.isLocked()){
					continue;
				}
				devices.add(device);
				if ((deviceName != null) &&
					(device.getDeviceInfo().getName().equals(deviceName))) {
					selectedDevice = device;
				}
				if (device.getStatus() == DeviceStatus.Open) {
					firstDevice = device;
				}
			}
			// Replaces the whole model, so a previous selection does not carry over between calls.
			deviceCombo.setModel(new DefaultComboBoxModel(devices.toArray()));
			if (selectedDevice != null) {
				deviceCombo.setSelectedItem(selectedDevice);
			} else if (firstDevice != null) {
				deviceCombo.setSelectedItem(firstDevice);
			} else if (devices.size() > 0) {
				deviceCombo.setSelectedIndex(0);
				// Any failure in the table lookup is ignored, leaving index 0 selected.
				try {
					JTable dataTable = TableActions.getInstance().getDeviceTable();
					if (dataTable != null) {
						int[] selectedIndexes = dataTable.getSelectedRows();
						if ((selectedIndexes != null) && (selectedIndexes.length == 1)) {
							// Converts the view row to a model row because the table may be
							// sorted; DeviceManager.getDeviceAt takes the model index.
							int descrIndex = dataTable.convertRowIndexToModel(selectedIndexes[0]);
							Device device = DeviceManager.getInstance().getDeviceAt(descrIndex);
							deviceCombo.setSelectedItem(device);
						}
					}
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			// A failure before setModel leaves the combo with its earlier model.
			e.printStackTrace();
		}
	}
}
