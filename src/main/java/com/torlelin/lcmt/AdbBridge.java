package com.torlelin.lcmt;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Runs an external tool command for the agent's report: the attributes come from a .properties file
 * (operation, run.id, field.*, include.report...), the attachments (index.pdf) from the report folder.
 * update_test_run goes to the connected test management tool, any other operation to the bug tool.
 */
public class AdbBridge {

	public static String runFromProperties(File propertiesFile, String attachmentFolder) {
		Properties properties = new Properties();
		// FileReader decodes with the platform charset, unlike Properties.load(InputStream), which
		// reads ISO-8859-1.
		try (Reader reader = new FileReader(propertiesFile)) {
			properties.load(reader);
		} catch (IOException e) {
			// A missing or unreadable file becomes IllegalArgumentException.
			throw new IllegalArgumentException("Could not read " + propertiesFile, e);
		}
		Map<String, String> attributes = new HashMap<>();
		for (String name : properties.stringPropertyNames()) {
			attributes.put(name, properties.getProperty(name));
		}
		// Only the exact operation update_test_run picks the test tool. A missing operation goes
		// to the bug tool.
		ToolType type = "update_test_run".equals(attributes.get("operation")) ? ToolType.TEST : ToolType.BUG;
		// May connect a tool with its kept configuration. Null means none could be connected.
		LcmtTool tool = ToolRegistry.loadTool(type);
		if (tool == null) {
			throw new IllegalStateException("No " + (type == ToolType.TEST ? "test" : "bug")
					+ " management tool is connected.");
		}
		return tool.updateOrCreateEntity(attributes, attachmentFolder);
	}
}
