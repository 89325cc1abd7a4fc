/*
 * Thread that polls the device log for the given id. It reads the buffered "Auto" logcat tag every
 * 4000 ms until the id appears or about 131 seconds pass, and reports the outcome only through log
 * messages.
 */
package com.torlelin.device.android;

import com.torlelin.utils.ThreadWaits;

import org.apache.log4j.Logger;

public class SyncUiAutomatorTask extends Thread {
    private static Logger _log = Logger.getLogger(SyncUiAutomatorTask.class);
	StringFormatter commands;
    String id;
    
    public SyncUiAutomatorTask(StringFormatter commands, String id) {
		this.commands = commands;
	    this.id = id;
        setName("Sync uiautomator");
    }
    
    @Override
	public void run() {
        long start = System.currentTimeMillis();
        String out;
        do {
            // A failed poll leaves out empty, so the id check fails and polling continues.
            out = "";
            try {
                out = this.commands.executeDefault("shell", "logcat", "-d", "-s", "Auto");
            }
            catch (Exception e) {
                SyncUiAutomatorTask._log.warn((Object) ("Can not get log message from device - " + out), (Throwable) e);
            }
            if (out.contains(this.id)) {
                SyncUiAutomatorTask._log.info((Object) "###### Found id in the log");
                return;
            }
            // The deadline is checked after each poll, so, ignoring time spent in each command,
            // polls run at about 0, 4, ..., 132 s, and the check after the 132 s poll ends the
            // loop.
            if (System.currentTimeMillis() - start > 130999L) {
                break;
            }
            ThreadWaits.sleep(4000L);
        } while (true);
        final String errorMessage = "cannot initialize " + this.id + " uiautomator";
        SyncUiAutomatorTask._log.warn((Object) errorMessage);
        SyncUiAutomatorTask._log.warn((Object) ("logcat automator is " + out));
    }
}
