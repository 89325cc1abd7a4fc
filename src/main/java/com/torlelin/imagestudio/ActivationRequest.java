package com.torlelin.imagestudio;

import com.torlelin.settings.ProductSettings;

/**
 * The proxy the JIRA client goes through, read by load() from the product settings (proxy.enabled,
 * proxy.host, proxy.port, proxy.user, proxy.password).
 */
public class ActivationRequest {
	private boolean enabled;
	private String host;
	private int port;
	private String username;
	private String password;

	public void load() {
		ProductSettings s = ProductSettings.getInstance();
		// Without settings every field keeps its default: disabled, host null, port 0.
		if (s == null) {
			return;
		}
		host = s.getSettingOrDefault("proxy.host", "");
		// A blank host keeps the proxy off even when proxy.enabled is true.
		enabled = Boolean.parseBoolean(s.getSettingOrDefault("proxy.enabled", "false")) && !host.trim().isEmpty();
		try {
			port = Integer.parseInt(s.getSettingOrDefault("proxy.port", "8080"));
		} catch (NumberFormatException e) {
			// An unparsable port falls back to 8080, the same as a missing one.
			port = 8080;
		}
		username = s.getSetting("proxy.user");
		password = s.getSetting("proxy.password");
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getProxyUri() {
		return "http://" + host + ":" + port;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
