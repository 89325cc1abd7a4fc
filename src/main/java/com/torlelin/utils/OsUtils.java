package com.torlelin.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Mac desktop helpers: which application is in front, and opening an application bundle.
 * Elsewhere there is no front application to change, so isFrontmost answers true.
 */
public class OsUtils {

	public static boolean isFrontmost(String appName) {
		if (!Platform2.isOsx()) {
			return true;
		}
		try {
			Process p = new ProcessBuilder("osascript", "-e",
					"tell application \"System Events\" to get name of first application process whose frontmost is true")
					.redirectErrorStream(true).start();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				String front = r.readLine();
				p.waitFor();
				// No output line counts as frontmost, the same answer as off Mac.
				return front == null || front.trim().equalsIgnoreCase(appName);
			}
		} catch (IOException e) {
			// If osascript cannot run, the answer is true, as off Mac.
			return true;
		} catch (InterruptedException e) {
			// The interrupt flag is restored so the caller still sees the interrupt.
			Thread.currentThread().interrupt();
			return true;
		}
	}

	public static void open(String path) {
		if (!Platform2.isOsx()) {
			return;
		}
		try {
			// Starts open and returns without waiting for it.
			new ProcessBuilder("open", path).start();
		} catch (IOException e) {
			org.apache.log4j.Logger.getLogger(OsUtils.class).warn("Could not open " + path, e);
		}
	}
}
