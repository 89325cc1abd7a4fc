package com.torlelin.lcmt;

import com.torlelin.lcmt.bugtool.BugTool;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.ServerConfig;
import com.torlelin.lcmt.connect.form.OperationFormDialog;
import com.torlelin.lcmt.connect.tools.ExternalToolsForm;
import com.torlelin.lcmt.issue.JiraConnector;
import com.torlelin.lcmt.qcrest.ALMTestManagementTool;
import com.torlelin.lcmt.tool.AbstractExternalTool;
import com.torlelin.settings.ProductSettings;

import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The external tools the studio knows, the one of each type that is connected, and the server
 * configuration kept for a tool when the user asked to stay logged in (product settings
 * lcmt.&lt;tool class&gt;.url / .user / .password).
 */
public class ToolRegistry {
	private static final Logger log = Logger.getLogger(ToolRegistry.class);

	/**
	 * Built once by init, and null until then.
	 */
	private static List<AbstractExternalTool> testTools;
	private static List<BugTool> bugTools;
	private static AbstractExternalTool testTool;
	private static BugTool bugTool;

	/**
	 * Every public lookup calls this first. The lists are fixed-size and hold one tool each.
	 */
	private static synchronized void init() {
		if (testTools == null) {
			testTools = Arrays.asList(new ALMTestManagementTool());
			bugTools = Arrays.asList(new JiraConnector());
			for (LcmtTool tool : testTools) {
				// Tools without a kept url keep their default configuration.
				loadServerConfig(tool);
			}
			for (LcmtTool tool : bugTools) {
				loadServerConfig(tool);
			}
		}
	}

	public static synchronized void setTestTool(AbstractExternalTool tool) {
		testTool = tool;
	}

	public static synchronized void setBugTool(BugTool tool) {
		bugTool = tool;
	}

	/**
	 * The connected tool of the type; with none, the first tool of the type whose configuration was
	 * kept is connected with it. Null when no tool could be connected.
	 */
	public static LcmtTool loadTool(ToolType type) {
		init();
		// Only the read of the current tool holds the class lock. The connection attempts below
		// run without it.
		synchronized (ToolRegistry.class) {
			LcmtTool current = type == ToolType.TEST ? testTool : bugTool;
			if (current != null && current.getConnectionState() == ConnectionState.CONNECTED) {
				return current;
			}
		}
		for (LcmtTool tool : type == ToolType.TEST ? testTools : bugTools) {
			// Tools with no kept url are skipped, so with none kept at all the result is null.
			if (setting(tool.getClass(), "url") == null) {
				continue;
			}
			try {
				// A tool that is already connected but not current is simply made current.
				if (tool.getConnectionState() != ConnectionState.CONNECTED) {
					tool.connect();
				}
				if (type == ToolType.TEST) {
					// The cast holds because the list walked was chosen by the same type.
					setTestTool((AbstractExternalTool) tool);
				} else {
					setBugTool((BugTool) tool);
				}
				return tool;
			} catch (Exception e) {
				log.warn("Could not connect to " + tool.getToolName() + " with the kept configuration", e);
			}
		}
		return null;
	}

	/**
	 * Opens the External Tools dialog on the tab of the type; when modal, returns once it is closed.
	 */
	public static void startConnect(boolean modal, ToolType type) {
		init();
		// A secondary loop keeps dispatching events while blocking, so the dialog stays usable
		// when modal.
		SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		OperationFormDialog host = new OperationFormDialog(type, new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				loop.exit();
			}
		});
		// With no current tool the first of each list is preselected. After init neither list is
		// empty.
		new ExternalToolsForm(testTools, testTool != null ? testTool : testTools.get(0),
				bugTools, bugTool != null ? bugTool : bugTools.get(0), host);
		if (modal) {
			// Non-modal calls return at once and never enter the loop.
			loop.enter();
		}
	}

	public static void saveServerConfig(Class<?> toolClass, ServerConfig config) {
		setSetting(toolClass, "url", config.getUrl());
		setSetting(toolClass, "user", config.getUserName());
		setSetting(toolClass, "password", config.getPassword());
	}

	public static void clearLastUrl(Class<?> toolClass) {
		// Only the url is set to null, and loadTool skips tools whose url setting is null.
		setSetting(toolClass, "url", null);
	}

	private static void loadServerConfig(LcmtTool tool) {
		ServerConfig config = tool.getServerConfig();
		String url = setting(tool.getClass(), "url");
		if (url != null) {
			config.setUrl(url);
			config.setUserName(setting(tool.getClass(), "user"));
			config.setPassword(setting(tool.getClass(), "password"));
		}
	}

	private static String setting(Class<?> toolClass, String name) {
		ProductSettings settings = ProductSettings.getInstance();
		// The key is lcmt.<simple class name>.<name>, e.g. lcmt.JiraConnector.url. Null when
		// product settings are unavailable.
		return settings == null ? null : settings.getSetting("lcmt." + toolClass.getSimpleName() + "." + name);
	}

	private static void setSetting(Class<?> toolClass, String name, String value) {
		ProductSettings settings = ProductSettings.getInstance();
		// Writes are dropped while product settings are unavailable.
		if (settings != null) {
			settings.setSetting("lcmt." + toolClass.getSimpleName() + "." + name, value);
		}
	}
}
