/*
 * Extracts and builds zip archives for IPA handling. Extraction checks every entry path against
 * the target directory and defers symbolic links until all regular files exist. Files that cannot
 * be created under their own name are written under a counter-based name instead. A per-thread map
 * remembers the original name, so zip() can restore it as the entry name when repacking on the
 * same thread.
 */
package com.torlelin.device.instrumentation.ios;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ZipUtils {
	private static Logger _log = Logger.getLogger(ZipUtils.class);
	/**
	 * Seeding from the clock and incrementing atomically gives each substituted name a distinct
	 * number across threads within one run.
	 */
	private static AtomicLong nameCounter = new AtomicLong(
			System.currentTimeMillis());
	/**
	 * Per-thread map from a substituted file to its original name; entries are never removed.
	 */
	private static ThreadLocal<Map<File, String>> substitutedNames = new ThreadLocal<Map<File, String>>();

	@SneakyThrows
	public static void extractIpa(File ipa, File targetDir) {
		try (ZipFile zip = new ZipFile(ipa)) {
			if (targetDir.exists() && !targetDir.isDirectory()) {
				throw new IllegalStateException(
						"Target for IPA extract must be a directory");
			}
			if (!targetDir.exists() && !targetDir.mkdirs()) {
				throw new IOException("Could not create directory "
						+ targetDir);
			}
			
			Map<String, String> symbolicLinks = Maps.newHashMap();
			
			extractArchive(targetDir, zip, symbolicLinks);
			
			//Restore symbolick links
			for (Map.Entry<String, String> entry : symbolicLinks.entrySet()) {
				File link = new File(entry.getKey());
				File target = new File(link.getParentFile(), entry.getValue());
				if (!isInside(targetDir, link) || !isInside(targetDir, target)) {
					_log.warn("Skipping symbolic link pointing outside of " + targetDir + ": " + link + " -> " + entry.getValue());
					continue;
				}
				if (target.exists()) {
					if ("CodeResources".equals(target.getName())) {
						_log.warn("Escaping symbolic link with path: " + target);
						continue;
					}
					
					try {
						FileUtils.copyFile(target, link);
					} catch (IOException e) {
						_log.error(e);
					}
				}
			}
		} 
	}

	public static void extractEntry(File archive, File target, String entryName)
			throws IOException {
		java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(archive);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry zipEntry = entries.nextElement();
			if (entryName.equals(zipEntry.getName())) {
				try (InputStream is = zipFile.getInputStream(zipEntry)) {
					copy(is, target);
				} finally {
					zipFile.close();
				}
				return;
			}
		}
		try {
			zipFile.close();
		} catch (Exception ignore) {
		}
		throw new RuntimeException("Entry " + entryName + " wasn't found");
	}

	@SneakyThrows
	public static void copy(InputStream is, File target) {
		boolean newFile = false;
		try {
			newFile = target.createNewFile();
		} catch (IOException ex) {
			_log.warn("Could not create file " + target + ", will try substitute");
		}
		
		if (!newFile && !target.exists()) {
			// fall back to a numeric name and remember the original one
			String name = target.getName();
			String newName = "" + nameCounter.incrementAndGet();
			target = new File(target.getAbsoluteFile().getParent(), newName);
			getSubstitutedNames().put(target, name);
		}

		try (OutputStream os = new FileOutputStream(target)) {
			IOUtils.copy(is, os);
		} 
	}

	@SneakyThrows
	public static void zip(File source, File destination) {
		URI base = source.toURI();
		Deque<File> queue = new LinkedList<File>();
		queue.push(source);
		try (OutputStream out = new FileOutputStream(destination);
				ZipOutputStream zipOut = new ZipOutputStream(out)) {
			while (!queue.isEmpty()) {
				source = queue.pop();
				File[] kids = source.listFiles();

				if (kids == null) {
					continue;
				}

				for (File kid : kids) {
					String name = relativePathOf(base, kid);
					if (kid.isDirectory()) {
						queue.push(kid);
						name = name.endsWith("/") ? name : name + "/";
						zipOut.putNextEntry(new ZipEntry(name));
					} else {
						zipOut.putNextEntry(new ZipEntry(name));
						addFileToZip(kid, zipOut);
						zipOut.closeEntry();
					}
				}
			} 
		} 
	}

	@SneakyThrows
	private static void addFileToZip(File file, ZipOutputStream zipOut) {
		try (InputStream in = new FileInputStream(file)) {
			IOUtils.copy(in, zipOut);
		} 
	}

	@SneakyThrows
	public static void extractArchive(File targetDir, ZipFile zip,
			Map<String, String> symbolicLinks) {
		Enumeration<? extends ZipArchiveEntry> e = zip.getEntries();
		while (e.hasMoreElements()) {
			ZipArchiveEntry entry = e.nextElement();
			File f = new File(targetDir + "/" + entry.getName());
			if (!isInside(targetDir, f)) {
				throw new IOException("Entry " + entry.getName()
						+ " is outside of the target directory " + targetDir);
			}
			if (entry.isDirectory()) {
				if (!f.exists() && !f.mkdirs()) {
					throw new IOException("could not create folder " + f);
				}
				continue;
			}
			
			if (entry.isUnixSymlink()) {
				String linkTarget = zip.getUnixSymlink(entry);
				symbolicLinks.put(targetDir + "/" + entry.getName(), linkTarget);
				_log.info("Detected symlink " + entry.getName() + " -> " + linkTarget);
				continue;
			}
				
			extractZipEntry(zip, entry, f);
		}
	}

	public static void extractShallowestEntry(File archive, File target,
			String entryName) throws IOException {
		java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(archive);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		ArrayList<ZipEntry> targetEntries = new ArrayList<ZipEntry>();
		while (entries.hasMoreElements()) {
			ZipEntry zipEntry = entries.nextElement();
			if (zipEntry.getName().endsWith(entryName)) {
				targetEntries.add(zipEntry);
			}
		}
		ZipEntry shallowestEntry = null;
		int minDepth = Integer.MAX_VALUE;
		for (ZipEntry entry : targetEntries) {
			String[] fname = entry.getName().split("/");
			int depth = fname.length;
			if (depth < minDepth) {
				minDepth = depth;
				shallowestEntry = entry;
			}
		}
		if (shallowestEntry != null) {
			InputStream is = zipFile.getInputStream(shallowestEntry);
			try {
				copy(is, target);
			} finally {
				is.close();
				zipFile.close();
			}
		} else {
			try {
				zipFile.close();
			} catch (Exception ignore) {
			}
			throw new RuntimeException("Entry " + entryName + " wasn't found");
		}
	}

	@SneakyThrows
	public static void extractZipEntry(ZipFile zip, ZipArchiveEntry entry,
			File target) {
		File containingFolder = target.getParentFile();
		if (containingFolder != null && !containingFolder.exists()) {
			if (!containingFolder.mkdirs()) {
				throw new IOException("could not create folder "
						+ containingFolder);
			}
		}
		
		boolean newFile = false;
		try {
			newFile = target.createNewFile();
		} catch (IOException ex) {
			_log.warn("Could not create file " + target + ", will try substitute");
		}
		
		if (!newFile && !target.exists()) {
			// fall back to a numeric name and remember the original one
			String name = target.getName();
			String newName = "" + nameCounter.incrementAndGet();
			target = new File(target.getAbsoluteFile().getParent(), newName);
			getSubstitutedNames().put(target, name);
		}

		try (FileOutputStream out = new FileOutputStream(target)) {
			IOUtils.copy(zip.getInputStream(entry), out);
		} 
	}
	
	/**
	 * Canonical paths resolve "..", so "base/../x" counts as outside. The separator-ended prefix
	 * stops "/tmp/xy" from matching base "/tmp/x". The base itself counts as inside.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * For a substituted file, swaps the last path segment for the recorded name; for example,
	 * "Payload/App.app/1700" with "Info.plist" gives "Payload/App.app/Info.plist".
	 */
	private static String relativePathOf(URI base, File file) {
		String substitution = getSubstitutedNames().get(file);
		String relative = base.relativize(file.toURI()).getPath();
		if (substitution != null) {
			return relative.substring(0, relative.lastIndexOf('/') + 1) + substitution;
		}
		
		return relative;
	}

	/**
	 * Creates this thread's map on first use, so callers always get a non-null map.
	 */
	public static Map<File, String> getSubstitutedNames() {
		Map<File, String> names = substitutedNames.get();
		if (names == null) {
			names = new HashMap<File, String>();
			substitutedNames.set(names);
		}
		
		return names;
	}
}
