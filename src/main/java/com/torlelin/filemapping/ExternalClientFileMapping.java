/*
 * Keeps a per-session table that maps paths as an external client names them to files under a
 * session directory inside the headless temp directory. Values are stored relative to that base
 * directory, starting at the session id, and are turned back into absolute paths on lookup.
 * createFileMapping and addExternalClientToLocalMachineMapping fill the table. resolveExternalFile
 * reads it forward and findExternalClientPath reads it backward; addAdditionalHeadlessInfo uses
 * the backward lookup to tell a command result where a produced file should land on the client.
 * The constructor must run first, since every path is built from baseDirectory and sessionID.
 */
package com.torlelin.filemapping;

import com.torlelin.image.agent.CommandResult2;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class ExternalClientFileMapping {
	private static Logger _log = Logger.getLogger(ExternalClientFileMapping.class);

	private final File baseDirectory;
	/**
	 * Text whose position inside the given session id marks where the kept id starts.
	 */
	private final String sessionIdMarker = "CLOUD-SID";
	private String sessionID;
	private String currentMappedPath = null;
	/**
	 * Maps a client path to a local path relative to baseDirectory, such as "S1/x.txt"; a repeated
	 * key replaces the earlier value.
	 */
	private Map<String, String> mappings;

	public ExternalClientFileMapping(String sessionId) {
		this.baseDirectory = TempFileManager.getInstance().getHeadlessDir();

		// sessionID has to be set before createSessionDirectory, which builds its path from it.
		sessionID = extractSessionId(sessionId);
		mappings = new HashMap<>();
		createSessionDirectory();
		_log.debug("ExternalClientFileMapping created with sessionID: " + sessionID);
	}

	private void createSessionDirectory() {
		File sessionDir = new File(getSessionDirectory());
		if (!sessionDir.exists()) {
			sessionDir.mkdirs();
		}
	}

	private String extractSessionId(String sessionID) {
		// Cuts off everything before the marker, but only when the marker appears after index 0.
		// "node7-CLOUD-SID-9" becomes "CLOUD-SID-9", while "CLOUD-SID-9" or an id without the
		// marker is kept as is.
		int cloudIdIndex = sessionID.indexOf(sessionIdMarker);
		return cloudIdIndex > 0 ? sessionID.substring(cloudIdIndex) : sessionID;
	}

	public void addExternalClientToLocalMachineMapping(String original, String localFile) {
		if (!isValidPair(original, localFile)) {
			_log.warn("Failed to add headless mapping, the given pair is invalid, key = " + original + " value = " + localFile);
			return;
		}

		// An absolute path is cut down to start at the session id. If the path does not contain
		// the session id, getRelativePath returns null and that null becomes the stored value.
		if (new File(localFile).isAbsolute()) {
			localFile = getRelativePath(localFile);
		}

		_log.debug("Add new external client mapping, @key: " + original + " , @value: " + localFile + " for sessionID: " + sessionID);

		mappings.put(original, localFile);
	}

	private boolean isValidPair(String original, String localFile) {
		return original != null && !original.isEmpty() && localFile != null && !localFile.isEmpty();
	}

	public String resolveExternalFile(final String original) {
		String localRelativeFile = mappings.get(original);
		// An unknown key falls back to the client path itself.
		if (localRelativeFile == null) {
			_log.warn("Mapping does not exist for original file: " + original);
			return original;
		}
		String localAbsoluteFile = convertToAbsolutePath(localRelativeFile);
		_log.info("The Mapping for external client file: " + original + " found match with local file: " + localAbsoluteFile);

		return localAbsoluteFile;
	}

	public String convertToAbsolutePath(String localRelativeFile) {
		// Joins onto baseDirectory rather than the session directory, because stored values
		// already begin with the session id: "S1/a.txt" with base "/tmp/h" gives
		// "/tmp/h/S1/a.txt".
		return new File(baseDirectory.toString(), localRelativeFile).toString();
	}

	public String findExternalClientPath(String value) {
		String innerValue = value;
		if (new File(value).isAbsolute()) {
			innerValue = getRelativePath(value);
		}

		// Find the first key that has the given path as its value
		final String finalInnerValue = innerValue;
		// Linear scan over a HashMap, so when several keys share a value, the one returned depends
		// on hash order.
		String key = mappings.entrySet().stream()
				.filter(entry -> entry.getValue() != null && entry.getValue().equals(finalInnerValue))
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(null);

		// If no match is found and the value is a file, resolve its parent
		// directory and append the file name
		if (key == null && !FilenameUtils.getExtension(value).isEmpty()) {
			File file = new File(value);
			String filename = file.getName();

			// Example: with "/home/u/out" mapped to "S1/d", the value "/tmp/h/S1/d/r.html" finds
			// no match, so the method recurses on "/tmp/h/S1/d", gets "/home/u/out" and returns
			// "/home/u/out/r.html" joined with the local separator.
			key = findExternalClientPath(file.getParent());

			return key != null ? new File(key, filename).toString() : null;
		}
		return key;
	}

	/**
	 * Rewrites the "outFile" and "outFile2" entries in place from baseDirectory-relative to
	 * absolute. Both values must be Strings and are expected to be relative, like the values held
	 * in mappings.
	 */
	public void convertOutFilesToAbsolute(List<Map<String, Object>> list) {
		if (list == null) {
			return;
		}

		for (Map<String, Object> map : list) {
			String outFile = (String) map.get("outFile");
			String outFile2 = (String) map.get("outFile2");

			if (outFile != null) {
				map.put("outFile", convertToAbsolutePath(outFile));
			}
			if (outFile2 != null) {
				map.put("outFile2", convertToAbsolutePath(outFile2));
			}
		}
	}

	public String saveToHeadlessDirectory(File file) {
		try {
			// Keeps the source file name, so a second file with the same name replaces the first
			// copy, since FileUtils.copyFile overwrites an existing target.
			File dst = new File(getSessionDirectory(), file.getName());
			FileUtils.copyFile(file, dst);
			_log.debug("Successfully copy file from: " + file + " to: " + dst + ", SessionID: " + sessionID);

			return dst.getAbsolutePath();
		} catch (IOException ex) {
			_log.warn("Failed to copy file " + file.getAbsolutePath() + " to headless " + sessionID + " directory");
			// Null tells the caller the copy failed; the cause is only logged.
			return null;
		}
	}

	public void addAdditionalHeadlessInfo(CommandResult2 commandResult, String outFile, boolean is_dump_file) {
		String remotePath = getRelativePath(outFile);
		String clientPath = findExternalClientPath(outFile);

		// With no reverse mapping, clientPath becomes "", so the result always gets all four
		// download entries.
		if (clientPath == null || clientPath.isEmpty()) {
			clientPath = "";
		}
		addDownloadInfo(commandResult, is_dump_file, clientPath, remotePath);
	}

	private void addDownloadInfo(CommandResult2 commandResult, boolean is_dump_file, String clientPath, String remotePath) {
		commandResult.put("download-file", true);
		commandResult.put("remote-file", remotePath);
		commandResult.put("client-file", clientPath);
		commandResult.put("decompress-file", is_dump_file);
		_log.trace("Add download information to command result, Remote file: " + remotePath + ", Client path: " + clientPath);
	}

	/**
	 * Example: "/home/u/report.html" maps to "S1/<uuid>.html" and only that path is returned.
	 * "/home/u/out" has no extension, so a "S1/<uuid>" directory is also created on disk.
	 */
	public String createFileMapping(final String original) {
		String uniqueFileName = generateUniqueFileName(original);
		File dstFile = new File(getSessionDirectory(), uniqueFileName);

		// getRelativePath finds the session id here because dstFile lies under the session
		// directory.
		addExternalClientToLocalMachineMapping(original, getRelativePath(dstFile.getAbsolutePath()));
		createDirectoryIfNeeded(dstFile);

		return dstFile.getAbsolutePath();
	}

	private void createDirectoryIfNeeded(File dstFile) {
		// A path without an extension is treated as a directory; files with an extension are left
		// for the caller to write.
		if ((dstFile.exists() && dstFile.isDirectory()) || FilenameUtils.getExtension(dstFile.toString()).isEmpty()) {
			dstFile.mkdirs();
		}
	}

	private String generateUniqueFileName(String filename) {
		// FilenameUtils.getExtension keeps only the last suffix: "a.tar.gz" gives "gz", so the new
		// name is "<uuid>.gz".
		String ext = FilenameUtils.getExtension(filename);
		String uniqueFileName = UUID.randomUUID().toString();
		if (!ext.isEmpty()) {
			uniqueFileName = uniqueFileName + "." + ext;
		}
		return uniqueFileName;
	}

	public String getSessionDirectory() {
		return new File(baseDirectory, sessionID).getAbsolutePath();
	}

	public String getRelativePath(String value) {
		// Cuts from the first occurrence of the session id: with sessionID "S1", "/tmp/h/S1/a.txt"
		// gives "S1/a.txt". A path without the id yields null, and a null argument throws
		// NullPointerException.
		if (value.contains(sessionID)) {
			return value.substring(value.indexOf(sessionID));
		} else {
			_log.error("File " + value + " not exist or misinform");
			return null;
		}
	}

	public String generateNextReportTestDirectory(String original) {
		// Creates the mapping and remembers its absolute local path for getCurrentMappedPath. The
		// return value is the parent of the client path, not of the local one.
		String dst = createFileMapping(original);
		setCurrentMappedPath(dst);
		return new File(original).getParent();
	}

	/**
	 * Null until generateNextReportTestDirectory has run once; afterwards it holds the most recent
	 * mapped path.
	 */
	public String getCurrentMappedPath() {
		return currentMappedPath;
	}

	private void setCurrentMappedPath(String currentMappedPath) {
		this.currentMappedPath = currentMappedPath;
	}

}
