package com.torlelin.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Windows registry through the "reg query" command. Where there is no such command
 * (not Windows) keys read as empty and values as null.
 */
public final class WindowsRegistry {
	public static final int HKEY_CURRENT_USER = 0x80000001;
	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	private WindowsRegistry() {
	}

	private static String root(int hkey) {
		// Any code other than HKEY_CURRENT_USER reads as HKLM.
		return hkey == HKEY_CURRENT_USER ? "HKCU" : "HKLM";
	}

	private static List<String> query(String... args) {
		List<String> lines = new ArrayList<>();
		try {
			// Error output is merged into the same stream, so one reader drains both and the
			// process cannot stall on a full pipe.
			Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;)
					lines.add(line);
			}
			// When the command fails it yields no lines, so its error text is never read as data.
			if (p.waitFor() != 0)
				lines.clear();
		} catch (IOException e) {
			lines.clear();
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
			lines.clear();
		}
		return lines;
	}

	/** The names of the direct subkeys of the key. */
	public static List<String> readStringSubKeys(int hkey, String key)
			throws IllegalAccessException, InvocationTargetException {
		String full = root(hkey) + "\\" + stripSlash(key);
		List<String> result = new ArrayList<>();
		for (String line : query("reg", "query", full)) {
			String l = line.trim();
			// Keeps only lines that start with the queried path plus a backslash, ignoring case.
			// The rest of the line is the subkey name, and a bare trailing backslash is dropped.
			if (l.regionMatches(true, 0, full + "\\", 0, full.length() + 1) && l.length() > full.length() + 1)
				result.add(l.substring(full.length() + 1));
		}
		return result;
	}

	/** The string value of the key's named value, or null. */
	public static String readString(int hkey, String key, String valueName)
			throws IllegalAccessException, InvocationTargetException {
		for (String line : query("reg", "query", root(hkey) + "\\" + stripSlash(key), "/v", valueName)) {
			// Name, type and data are separated by runs of two or more spaces or a tab. The limit
			// of 3 keeps single spaces inside the data.
			String[] parts = line.trim().split("\\s{2,}|\\t", 3);
			if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].startsWith("REG_"))
				return parts[2];
		}
		return null;
	}

	private static String stripSlash(String key) {
		// Only one trailing backslash is removed.
		return key.endsWith("\\") ? key.substring(0, key.length() - 1) : key;
	}
}
