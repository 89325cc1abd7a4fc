/*
 * Process-wide singleton holding the product name and the log file path. initialize must run once
 * before getProductName or getLogPath give useful values. It stores the name, registers
 * ProductSettings for that product, builds the log path as the config directory plus the
 * lowercased name plus ".log", and starts log4j with console output limited to errors. A second
 * initialize call throws IllegalStateException.
 */
package com.torlelin.device.ios.profile.devportal.cli.config;

import java.io.File;

/*
 * Configuration class
 * used for configuring log4j and
 * specific product settings
 */
public class Configuration {

	private static Configuration instance = null;
	private String PRODUCT_NAME = null;
	private String logPath = null;
	private String configPath = null;

	/**
	 * @return instance of Configuration
	 */
	public static Configuration getInstance() {
		// Created lazily on first call; the lock guards only creation.
		if (instance == null) {
			synchronized (Configuration.class) {
				if (instance == null) {
					instance = new Configuration();
				}
			}
		}
		return instance;
	}

	/**
	 * @param product - Product name
	 */
	public void initialize(String product) {
		if (PRODUCT_NAME != null) {
			throw new IllegalStateException("Configuration is already initialized");
		}
		if (product == null || product.isEmpty()) {
			throw new RuntimeException("Product name must not be null or empty");
		}

		getInstance().PRODUCT_NAME = product;
		// Constructed only for its side effect: the constructor calls setInstance before
		// getConfigFile is read on the next line.
		new ProductSettings(product);
		String configDir = ProductSettings.getConfigFile() + File.separator;
		logPath = configDir + getProductName().toLowerCase() + ".log";
		CliUtils.initLogger(logPath, false);
	}

	public String getProductName() {
		if (PRODUCT_NAME == null || PRODUCT_NAME.isEmpty()) {
			throw new IllegalStateException("Product name null or empty");
		}
		return PRODUCT_NAME;
	}

	public String getLogPath() {
		return logPath;
	}
}
