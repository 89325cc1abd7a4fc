package imagestudio;

import com.torlelin.image.agent.cloud2.CloudConnectionStatus;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ConnectionState;
import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.utils.EncryptUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Edits the cloud server's host, port, user, password, project and secure flag. OK runs the settings
 * check and shows its answer; the dialog closes only when the server takes the settings. isCancelled()
 * tells whether the user left with Cancel; fillConfig copies the entered values into a config, the
 * password encrypted as the cloud clients read it.
 */
public class CloudServerPropertiesDialog extends BaseDialog {
	private final JTextField hostField = new JTextField(20);
	private final JTextField portField = new JTextField(6);
	private final JTextField userField = new JTextField(20);
	private final JPasswordField passwordField = new JPasswordField(20);
	private final JTextField projectField = new JTextField(20);
	private final JCheckBox secureBox = new JCheckBox("Secure connection (HTTPS)");
	private final JLabel answerLabel = new JLabel();
	/**
	 * The same key both encrypts and decrypts. If it changes, stored passwords no longer decrypt
	 * and are shown as stored.
	 */
	private static final String PASSWORD_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	/**
	 * Starts true, so the close box, Escape and Cancel all count as cancelled; only an OK that
	 * passes both checks clears it.
	 */
	private boolean cancelled = true;

	public CloudServerPropertiesDialog(ServerConfig config, Window owner, boolean modal) {
		super(owner, modal);
		setTitle("Cloud Server");
		if (config != null) {
			hostField.setText(config.getHost());
			portField.setText(String.valueOf(config.getPort()));
			userField.setText(config.getUserName());
			passwordField.setText(readablePassword(config.getPassword()));
			projectField.setText(config.getLoginProjectId());
			secureBox.setSelected(config.isSecure());
		}
		// Six rows of two cells; the check box takes one cell of the last row.
		JPanel fields = new JPanel(new GridLayout(6, 2, 6, 6));
		fields.add(new JLabel("Host:"));
		fields.add(hostField);
		fields.add(new JLabel("Port:"));
		fields.add(portField);
		fields.add(new JLabel("User:"));
		fields.add(userField);
		fields.add(new JLabel("Password:"));
		fields.add(passwordField);
		fields.add(new JLabel("Project:"));
		fields.add(projectField);
		fields.add(secureBox);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(dialogBorder);
		content.add(answerLabel, BorderLayout.NORTH);
		content.add(fields, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancelButton = new JButton("Cancel");
		buttons.add(okButton);
		buttons.add(cancelButton);
		buttons.setBorder(panelBorder);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		okButton.addActionListener(e -> {
			// The port is checked first, because fillConfig parses it and throws on bad text. On
			// either failure the dialog stays open.
			if (validPort() && checked()) {
				cancelled = false;
				dispose();
			}
		});
		cancelButton.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(okButton);
		pack();
		setLocationRelativeTo(owner);
	}

	private boolean validPort() {
		try {
			// Valid range is 1 to 65535; 0, negatives and non-numbers get the message.
			int port = Integer.parseInt(portField.getText().trim());
			if (port > 0 && port < 65536) {
				return true;
			}
		} catch (NumberFormatException e) {
			// falls through to the message
		}
		JOptionPane.showMessageDialog(this, "The port must be a number from 1 to 65535.", getTitle(), JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/** A password stored by hand in clear text is shown as it is. */
	private static String readablePassword(String stored) {
		try {
			// Any exception from decryption leaves the stored value as it is.
			return EncryptUtils.decrypt(stored, PASSWORD_KEY);
		} catch (Exception e) {
			return stored;
		}
	}

	/**
	 * The settings check on the entered values; shows the error (and the block it set) or the
	 * projects to choose from, and tells whether the server took the settings.
	 */
	private boolean checked() {
		ServerConfig config = new ServerConfig();
		fillConfig(config);
		// Called from the OK listener, so this runs on the event thread and the dialog takes no
		// input until it returns.
		CloudConnectionStatus status = CloudServerManager.getInstance().getConnectionStatus(config, true);
		String answer = null;
		if (!status.isConnected()) {
			// An empty error message is replaced by a general one.
			answer = status.getErrorMessage().isEmpty() ? "Cannot connect to the Cloud Server." : status.getErrorMessage();
			// Read after the check, so the note matches the state that check left.
			if (CloudServerManager.accessBlocked) {
				answer += " Access to Cloud Server is blocked until the settings are fixed.";
			}
		} else if (status.getConnectionState() == ConnectionState.NEED_TO_SELECT_PROJECT) {
			// A server waiting for a project choice counts as not taken: the dialog stays open and
			// lists the projects.
			answer = "Choose a project: " + status.getProjects().stream()
					.map(p -> p.getId() + " " + p.getName()).collect(Collectors.joining(", "));
			if (status.getSelectedProject() != null) {
				// Fills in the project the server selected, so the next OK sends it.
				projectField.setText(status.getSelectedProject().getId());
			}
		}
		// A null answer clears the label; pack resizes the dialog to fit the message.
		answerLabel.setText(answer);
		pack();
		// Passes only when connected with no project choice pending.
		return answer == null;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void fillConfig(ServerConfig config) {
		config.setHost(hostField.getText().trim());
		// Throws NumberFormatException on text that is not an integer; OK calls this only after
		// validPort.
		config.setPort(Integer.parseInt(portField.getText().trim()));
		config.setUserName(userField.getText().trim());
		// Stored encrypted; an empty field is encrypted as an empty string.
		config.setPassword(EncryptUtils.encrypt(new String(passwordField.getPassword()), PASSWORD_KEY));
		config.setLoginProjectId(projectField.getText().trim());
		config.setSecure(secureBox.isSelected());
	}
}
