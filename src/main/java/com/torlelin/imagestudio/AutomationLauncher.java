/*
 * Starts the automation agent on its own named thread, so launchAgent returns at once; _log is
 * shared with that thread and the OCR support.
 */
package com.torlelin.imagestudio;

import org.apache.log4j.Logger;

public class AutomationLauncher {

	static Logger _log = Logger.getLogger(AutomationLauncher.class);
	public static void launchAgent() {
        AgentThread t = new AgentThread("Launch Automation Agent");
        t.start();
	}
	

}
