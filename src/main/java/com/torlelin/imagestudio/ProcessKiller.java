package com.torlelin.imagestudio;

import java.nio.file.Paths;

/**
 * Ends every running process started from an executable of the given name.
 */
public class ProcessKiller {

	/**
	 * The name is compared with the executable's file name, ignoring case; returns how many were
	 * asked to end.
	 */
	public static int killAllTasks(String executableName) {
		int count = 0;
		for (java.lang.ProcessHandle p : (Iterable<java.lang.ProcessHandle>) java.lang.ProcessHandle.allProcesses()::iterator) {
			String command = p.info().command().orElse(null);
			// Matches the whole file name, e.g. "tool.exe", and never this process. Only accepted
			// end requests are counted.
			if (command != null && p.pid() != java.lang.ProcessHandle.current().pid()
					&& Paths.get(command).getFileName().toString().equalsIgnoreCase(executableName) && p.destroy()) {
				count++;
			}
		}
		return count;
	}
}
