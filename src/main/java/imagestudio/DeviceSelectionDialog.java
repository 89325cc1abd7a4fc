package imagestudio;

import com.torlelin.recorder.RecordingSettings;
import com.torlelin.recorder.SettingsSource;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Chooses the device, the application and the URL of a recording. The last URL is remembered.
 */
public class DeviceSelectionDialog extends BaseDialog implements SettingsSource {
	public static final String NATIVE_APP = "Native Application";
	public static final String EXPERIBROWSER_APP = "Web Browser";
	public static final String CONTINUE_APP = "Continue Application";
	public static final String DESKTOP_APP = "Desktop";
	/**
	 * User-level node for this package, so the URL is kept per user across runs.
	 */
	private static final Preferences prefs = Preferences.userNodeForPackage(DeviceSelectionDialog.class);

	private final JComboBox<Object> deviceCombo;
	private final JComboBox<String> applicationCombo = new JComboBox<String>(
			new String[] { NATIVE_APP, EXPERIBROWSER_APP, CONTINUE_APP, DESKTOP_APP });
	private final JComboBox<String> urlCombo = new JComboBox<String>();
	private final JCheckBox instrumentedBox = new JCheckBox("Instrumented");
	private boolean cancelled = true;

	/**
	 * Null is ignored, so the last real URL is kept.
	 */
	public static void rememberUrl(String url) {
		if (url != null) {
			prefs.put("recording.url", url);
		}
	}

	public DeviceSelectionDialog(Object[] devices) {
		// Modal with no owner, so setVisible blocks the caller until the dialog closes.
		super(null, true);
		setTitle("Start Recording");
		deviceCombo = new JComboBox<Object>(devices);
		// Editable so a new URL can be typed; the remembered one is only offered as a choice.
		urlCombo.setEditable(true);
		String url = prefs.get("recording.url", null);
		if (url != null) {
			// Only the one remembered URL is offered; saving a new one is up to rememberUrl.
			urlCombo.addItem(url);
		}
		JPanel fields = new JPanel(new GridLayout(4, 2, 6, 6));
		fields.add(new JLabel("Device:"));
		fields.add(deviceCombo);
		fields.add(new JLabel("Application:"));
		fields.add(applicationCombo);
		fields.add(new JLabel("URL:"));
		fields.add(urlCombo);
		fields.add(instrumentedBox);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(dialogBorder);
		content.add(fields, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(panelBorder);
		JButton cancelButton = new JButton("Cancel");
		buttons.add(okButton);
		buttons.add(cancelButton);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		okButton.addActionListener(e -> {
			// OK always accepts; none of the fields are checked.
			cancelled = false;
			dispose();
		});
		cancelButton.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(okButton);
		pack();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public RecordingSettings getSettings() {
		RecordingSettings settings = new RecordingSettings();
		// The device is whichever of the passed objects is selected, passed on as it is.
		settings.setDevice(deviceCombo.getSelectedItem());
		settings.setApplication((String) applicationCombo.getSelectedItem());
		Object url = urlCombo.getSelectedItem();
		// Takes the typed text or the chosen item; null stays null.
		settings.setUrl(url == null ? null : url.toString());
		settings.setInstrumented(instrumentedBox.isSelected());
		// Continue recording follows from the application choice; there is no separate control for
		// it.
		settings.setContinueRecording(CONTINUE_APP.equals(applicationCombo.getSelectedItem()));
		return settings;
	}
}
