package imagestudio;

import com.torlelin.imagestudio.ServerConfig;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Edits the cloud server's host, port, user, password, project and secure flag. isCancelled()
 * tells whether the user left with Cancel; fillConfig copies the entered values into a config.
 */
public class CloudServerPropertiesDialog extends BaseDialog {
	private final JTextField hostField = new JTextField(20);
	private final JTextField portField = new JTextField(6);
	private final JTextField userField = new JTextField(20);
	private final JPasswordField passwordField = new JPasswordField(20);
	private final JTextField projectField = new JTextField(20);
	private final JCheckBox secureBox = new JCheckBox("Secure connection (HTTPS)");
	private boolean cancelled = true;

	public CloudServerPropertiesDialog(ServerConfig config, Window owner, boolean modal) {
		super(owner, modal);
		setTitle("Cloud Server");
		if (config != null) {
			hostField.setText(config.getHost());
			portField.setText(String.valueOf(config.getPort()));
			userField.setText(config.getUserName());
			passwordField.setText(config.getPassword());
			projectField.setText(config.getLoginProjectId());
			secureBox.setSelected(config.isSecure());
		}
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
		content.add(fields, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancelButton = new JButton("Cancel");
		buttons.add(okButton);
		buttons.add(cancelButton);
		buttons.setBorder(panelBorder);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		okButton.addActionListener(e -> {
			if (validPort()) {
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

	public boolean isCancelled() {
		return cancelled;
	}

	public void fillConfig(ServerConfig config) {
		config.setHost(hostField.getText().trim());
		config.setPort(Integer.parseInt(portField.getText().trim()));
		config.setUserName(userField.getText().trim());
		config.setPassword(new String(passwordField.getPassword()));
		config.setLoginProjectId(projectField.getText().trim());
		config.setSecure(secureBox.isSelected());
	}
}
