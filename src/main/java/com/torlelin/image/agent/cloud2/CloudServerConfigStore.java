/*
 * Persists the single current cloud server configuration in AppConfiguration under
 * "cloudserver.list" and remembers its host:port under "cloudserver.available.list". The
 * constructor loads both values. setConfiguration and removeConfiguration replace the field and
 * write it back.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.imagestudio.ServerConfig;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.proxy.ProxyOverrideSelector;

import org.apache.log4j.Logger;

public class CloudServerConfigStore {
	private Logger _log = Logger.getLogger(CloudServerConfigStore.class);
	/**
	 * Configuration class
	 */
	private ServerConfig configuration = null;

	// Stored available server configuration
	private String availableConfiguration = null;

	public CloudServerConfigStore() {
		super();
		init();
	}

	private void init() {
		String str = AppConfiguration.getInstance().getProperty("cloudserver.list");
		availableConfiguration = AppConfiguration.getInstance().getProperty("cloudserver.available.list");
		if (str != null && !str.isEmpty()) {
			configuration = new ServerConfig(str);
			// The proxy override is set only here, at load time. A later setConfiguration does not
			// update it.
			ProxyOverrideSelector.getInstance().setOverride(configuration.getHost(), configuration.getPort());
		}
	}

	private void store() {
		if (configuration != null) {
			AppConfiguration.getInstance().setProperty("cloudserver.list", configuration.toString());
			availableConfiguration = configuration.getHostPort();
			AppConfiguration.getInstance().setProperty("cloudserver.available.list", availableConfiguration);
		} else {
			// Removal clears only "cloudserver.list". The stored host:port remains, so
			// getAvailableConfiguration still returns the last server.
			AppConfiguration.getInstance().setProperty("cloudserver.list", "");
		}
	}

	public void setConfiguration(ServerConfig config) {
		//replace current configuration
		this.configuration = config;
		store();
	}

	public void removeConfiguration() {
		this.configuration = null;
		store();
	}

	public ServerConfig getConfiguration() {
		if (configuration == null) {
			return null;
		} else {
			return configuration.copy();
		}
	}

	public ServerConfig getAvailableConfiguration() {
		if (availableConfiguration == null || availableConfiguration.isEmpty()) {
			return null;
		}
		return new ServerConfig(availableConfiguration);
	}
}
