package com.torlelin.image;

import java.nio.file.Paths;
import java.util.Optional;

/**
 * Finds where the executable of a running process lies.
 */
public class ProcessLocator {
	private static final ProcessLocator instance = new ProcessLocator();

	public static ProcessLocator getInstance() {
		return instance;
	}

	/** The path of the first running process named name (or name.exe); null when none runs. */
	public String getProcessLocation(String name) {
		// Processes whose command the platform does not expose give null and are skipped. The
		// match is on the file name only, ignoring case, so "adb" matches a path ending in
		// "ADB.EXE".
		Optional<String> found = ProcessHandle.allProcesses().map(p -> p.info().command().orElse(null))
				.filter(c -> c != null && isNamed(Paths.get(c).getFileName().toString(), name)).findFirst();
		return found.orElse(null);
	}

	private static boolean isNamed(String fileName, String name) {
		return fileName.equalsIgnoreCase(name) || fileName.equalsIgnoreCase(name + ".exe");
	}
}
