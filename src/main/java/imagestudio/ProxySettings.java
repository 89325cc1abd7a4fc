package imagestudio;

import com.torlelin.settings.ProductSettings;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The HTTP proxy the studio connects through, kept in the product settings (proxy.enabled,
 * proxy.host, proxy.port) and applied to the JVM's http(s).proxyHost / proxyPort.
 */
public class ProxySettings {
	private static final ProxySettings instance = new ProxySettings();
	private boolean enabled;
	private String host;
	private int port;
	private boolean changed = false;

	public static ProxySettings getInstance() {
		return instance;
	}

	/**
	 * Without product settings the proxy stays off, with no host and port 0. A stored port that is
	 * not a number falls back to 8080.
	 */
	private ProxySettings() {
		ProductSettings s = ProductSettings.getInstance();
		if (s != null) {
			enabled = Boolean.parseBoolean(s.getSettingOrDefault("proxy.enabled", "false"));
			host = s.getSettingOrDefault("proxy.host", "");
			try {
				port = Integer.parseInt(s.getSettingOrDefault("proxy.port", "8080"));
			} catch (NumberFormatException e) {
				port = 8080;
			}
		}
	}

	public void setProxyEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isProxyEnabled() {
		return enabled;
	}

	public void setProxy(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Stores the settings and sets the JVM's proxy properties; isChanged() then tells whether the
	 * proxy in use differs from before. Errors are shown over parent.
	 */
	public void apply(Component parent) {
		// Unset properties read as "null:null", so going from no proxy to a proxy counts as a
		// change.
		String before = System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort");
		// A blank host means no proxy even when enabled, so both schemes are then cleared.
		boolean on = enabled && host != null && !host.trim().isEmpty();
		for (String scheme : new String[] { "http", "https" }) {
			if (on) {
				System.setProperty(scheme + ".proxyHost", host.trim());
				System.setProperty(scheme + ".proxyPort", String.valueOf(port));
			} else {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
		// Only http is compared, since https always gets the same values.
		changed = !before.equals(System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
		// The host is saved as entered, untrimmed, and is saved even when the proxy is off, so it
		// is kept for the next time.
		ProductSettings s = ProductSettings.getInstance();
		try {
			if (s != null) {
				s.setSetting("proxy.enabled", String.valueOf(enabled));
				s.setSetting("proxy.host", host == null ? "" : host);
				s.setSetting("proxy.port", String.valueOf(port));
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parent, "Failed to save the proxy settings: " + e.getMessage(), "Proxy Settings", JOptionPane.ERROR_MESSAGE);
		}
	}

	public boolean isChanged() {
		return changed;
	}

	/** The proxy settings dialog: applies what the user enters on OK. */
	public void showDialog(Component parent) {
		JCheckBox enabledBox = new JCheckBox("Use a proxy", enabled);
		JTextField hostField = new JTextField(host, 20);
		JTextField portField = new JTextField(String.valueOf(port), 6);
		JPanel panel = new JPanel(new GridLayout(3, 2, 6, 6));
		panel.add(enabledBox);
		panel.add(new JLabel());
		panel.add(new JLabel("Host:"));
		panel.add(hostField);
		panel.add(new JLabel("Port:"));
		panel.add(portField);
		if (JOptionPane.showConfirmDialog(parent, panel, "Proxy Settings", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		// A port that is not a number changes nothing and applies nothing.
		try {
			setProxy(hostField.getText(), Integer.parseInt(portField.getText().trim()));
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(parent, "The port must be a number.", "Proxy Settings", JOptionPane.ERROR_MESSAGE);
			return;
		}
		setProxyEnabled(enabledBox.isSelected());
		apply(parent);
	}
}
