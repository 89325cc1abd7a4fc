/*
 * Static helpers for files: copying, zipping a directory tree, unzipping with a check that each
 * entry stays under the destination, extracting or filtering zip entries, parsing XML and fetching
 * an http(s) path into a local temp file. Zip and unzip share a per-thread map from substitute
 * File objects to original names. copy(InputStream, File) records a counter-named substitute when
 * the requested file cannot be created. relativePath later returns that recorded name, so zip
 * writes the entry under the original name. The pairing only works when both calls run on the same
 * thread.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.security.SecureRandom;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class FileUtils {
	/**
	 * Per-thread map filled by copy(InputStream, File) and read by relativePath; each thread gets
	 * its own map lazily through getFileNameMap, so entries never cross threads.
	 */
	private static ThreadLocal<Map<File, String>> fileNames = new ThreadLocal<Map<File,String>>();
	/**
	 * Source of substitute file names, seeded from the clock: if it starts at N, the first
	 * substitute is named N+1, then N+2, so names stay distinct within the process.
	 */
	private static AtomicLong nameCounter = new AtomicLong(System.currentTimeMillis());
	private static final String[] invalidFileNameChars = { "\n", "\r", "\t", "\0", "\f", "`", "?", "*", "<", ">", "|", "\"", ":", "\\", "/"};
	private static Logger _log = Logger.getLogger(FileUtils.class);

	public static File createTempDirectory() {
		try {
			// Uses prefix "temp" with the current nanoTime as suffix; any failure is rewrapped as
			// an InternalException with INTERNAL_ERROR.
			return TempFileManager.getInstance().createTempDirectory("temp", Long.toString(System.nanoTime()), null);
		} catch (Exception e) {
			throw new InternalException(e, "Failed to get temp file", InternalException.INTERNAL_ERROR);
		}
	}
	
	/**
	 * Prints whether one fixed network-style path exists, then each filesystem root; none of the
	 * other methods here call it.
	 */
	public static void main(String...args) {
		File f = new File("\\\\Computer\\Galaxy Nexus\\Internal Storage\\com.imdb.mobile.Home.1.apk");
		System.out.println(f.exists());
		for (File root : File.listRoots()) {
			System.out.println(root);
		}
	}

	/**
	 * Creates the calling thread's map on first use and stores it in the ThreadLocal, so later
	 * calls on the same thread see the same map.
	 */
	public static Map<File, String> getFileNameMap() {
		Map<File, String> fileNameMap = fileNames.get();
		if (fileNameMap == null) {
			fileNameMap = new HashMap<File, String>();
			fileNames.set(fileNameMap);
		}
		return fileNameMap;
	}

	public static Document parseXml(String filePath, boolean validating) {
		try {
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			builderFactory.setValidating(validating);
			// external entities are not resolved
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			return builder.parse(new File(filePath));
		} catch (Exception e) {
			// Any configuration, parse or I/O failure surfaces as an unchecked RuntimeException
			// wrapping the cause.
			throw new RuntimeException(e);
		}
	}
	
	@SneakyThrows
	public static void copyFile(File src, File dest) {
		if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
			dest.getParentFile().mkdirs();
		}
		FileInputStream is = null;
		FileOutputStream os = null;
		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(dest);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
		} finally {
			closeStream(is);
			closeStream(os);
		}

	}

	/**
	 * Closes and swallows any IOException; null is ignored, so finally blocks can pass streams
	 * that were never opened.
	 */
	public static void closeStream(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
	public static HashSet<File> openFiles = new HashSet<File>();
	
	/**
	 * Expects src to be a directory and walks it depth-first, using the deque as a stack. Each
	 * directory becomes an entry ending in "/" and each file an entry holding its bytes. src
	 * itself gets no entry, so src/a/b.txt is stored as a/b.txt; dest is overwritten.
	 */
	@SneakyThrows
	public static void zip(File src, File dest) {
		URI baseUri = src.toURI();
		Deque<File> queue = new LinkedList<File>();
		queue.push(src);
		FileOutputStream fos = new FileOutputStream(dest);
		ZipOutputStream zos = new ZipOutputStream(fos);
		try {
			while (!queue.isEmpty()) {
				File parent = queue.pop();
				for (File child : parent.listFiles()) {
					String name = relativePath(baseUri, child);
					
					if (child.isDirectory()) {
						queue.push(child);
						// File.toURI already ends an existing directory's path with "/", so the
						// suffix is added only when missing, as for a name taken from the
						// per-thread map.
						name = name.endsWith("/") ? name : name + "/";
						zos.putNextEntry(new ZipEntry(name));
					} else {
						zos.putNextEntry(new ZipEntry(name));
						copy(child, zos);
						zos.closeEntry();
					}
				}
			}
		} finally {
			// Closing the zip stream finishes the archive and also closes the underlying file
			// stream.
			zos.close();
		}
	}

	/**
	 * Prefers the original name recorded for a substitute file on this thread; otherwise
	 * relativizes the child's URI against src's, giving a forward-slash path on any platform.
	 */
	private static String relativePath(URI baseUri, File child) {
		String name = getFileNameMap().get(child);
		if (name != null) {
			return name;
		}
		return baseUri.relativize(child.toURI()).getPath();
	}

	@SneakyThrows
	public static void unzip(File src, File dest, boolean overwrite) {
		ZipFile zipFile = new ZipFile(src);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			File file = entryFile(dest, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				// A file entry may come before any entry for its directory, so the parents are
				// created here as well.
				file.getParentFile().mkdirs();
				if (!file.exists() || overwrite) {
					InputStream is = zipFile.getInputStream(entry);
					try {
						// Goes through copy(InputStream, File), so a file that cannot be created
						// is written under a counter-named substitute in the same directory.
						copy(is, file);
					} finally {
						is.close();
					}
				}
			}
		}
		// Close failures are ignored because every entry has already been written by this point.
		try {
			zipFile.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Both paths are made canonical so ".." segments and symbolic links are resolved before the
	 * prefix test; Path.startsWith compares whole name elements, so for dest /out it accepts
	 * /out/a but not /outside/a.
	 */
	private static File entryFile(File dest, String entryName) throws IOException {
		File file = new File(dest, entryName);
		if (!file.getCanonicalFile().toPath().startsWith(dest.getCanonicalFile().toPath())) {
			throw new IOException("Entry " + entryName + " is outside of " + dest);
		}
		return file;
	}

	/**
	 * Finds an entry by exact name and writes it to dest via copy(InputStream, File); the archive
	 * is closed whether or not the entry is found, and an absent entry ends in a RuntimeException.
	 */
	public static void extractEntry(File file, File dest, String entryName) throws IOException {
		ZipFile zipFile = new ZipFile(file);
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (entryName.equals(entry.getName())) {
				InputStream is = zipFile.getInputStream(entry);
				try {
					copy(is, dest);
				} finally {
					is.close();
				}
				try {
					zipFile.close();
				} catch (Exception e) {
				}
				return;
			}
		}
		try {
			zipFile.close();
		} catch (Exception e) {
		}
		throw new RuntimeException("Entry " + entryName + " wasn't found");
	}

	/**
	 * Copies in 1 KB chunks until end of stream; it neither flushes nor closes either stream,
	 * leaving that to the caller.
	 */
	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[1024];
		int len;
		while ((len = is.read(buf)) >= 0) {
			os.write(buf, 0, len);
		}
	}

	/**
	 * Opens the file only for this copy and always closes it, leaving os open for the current zip
	 * entry.
	 */
	private static void copy(File file, OutputStream os) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			copy(is, os);
		} finally {
			is.close();
		}
	}

	/**
	 * Writes the stream to dest, falling back to a substitute file when dest cannot be created and
	 * does not already exist. The substitute sits in dest's parent directory and is named by the
	 * next counter value. It is recorded in this thread's name map under the original name, which
	 * is the only way callers can find it. The input stream is not closed here.
	 */
	@SneakyThrows
	public static void copy(InputStream is, File dest) {
		boolean created = false;
		try {
			created = dest.createNewFile();
		} catch (IOException e) {
			_log.warn("Could not create file " + dest + ", will try substitute");
		}
		// An existing dest, for which createNewFile returns false, is reused and truncated; only a
		// missing file that could not be created leads to the substitute.
		if (!created && !dest.exists()) {
			String origName = dest.getName();
			String suffix = "" + nameCounter.incrementAndGet();
			dest = new File(dest.getAbsoluteFile().getParent(), suffix);
			getFileNameMap().put(dest, origName);
		}
		OutputStream os = new FileOutputStream(dest);
		try {
			copy(is, os);
		} finally {
			os.close();
		}
	}
	
	@SneakyThrows
	public static void removeZipEntries(File source, File dest, String[] prefixes) {
		final int BUFFER = 1024;
		byte[] buf = new byte[BUFFER];
		ZipInputStream zin = new ZipInputStream(new FileInputStream(source));
		ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(dest));
		ZipEntry entry = zin.getNextEntry();
		while (entry != null) {
			String name = entry.getName();
			boolean remove = false;
			for (String prefix : prefixes) {
				if (prefix.startsWith("reg:")) {
					// The pattern is compiled again for every entry and prefix, and matches()
					// requires the whole name to match, not just its start.
					Pattern pattern = Pattern.compile(prefix.substring("reg:".length()));
					Matcher m = pattern.matcher(name);
					if (m.matches()) {
						remove = true;
						break;
					}
				} else if (name != null && name.startsWith(prefix)) {
					remove = true;
					break;
				}
			}
			if (!remove) {
				// A STORED entry needs its size, compressed size and CRC set before it is written,
				// which is why the bytes pass through a temp file first.
				if (entry.getMethod() == ZipEntry.STORED) {
					File tmp = TempFileManager.getInstance().createTempFile();
					ZipEntry entry2 = new ZipEntry(name);
					entry2.setMethod(ZipEntry.STORED);
					entry2.setSize(entry.getSize());

					// store
					FileOutputStream fos = new FileOutputStream(tmp);
					CRC32 crc = new CRC32();
					int len;
					while ((len = zin.read(buf)) > 0) {
						fos.write(buf, 0, len);
						crc.update(buf, 0, len);
					}
					fos.flush();
					fos.close();
					entry2.setCompressedSize(tmp.length());
					entry2.setCrc(crc.getValue());

					// re-write
					zout.putNextEntry(entry);
					FileInputStream fis = new FileInputStream(tmp);
					while ((len = fis.read(buf)) > 0) {
						zout.write(buf, 0, len);
					}
					fis.close();

					// The temp file is removed once its bytes have been copied into the archive.
					tmp.delete();
				} else {
					ZipEntry entry2 = new ZipEntry(name);
					zout.putNextEntry(entry2);
					int len;
					while ((len = zin.read(buf)) > 0) {
						zout.write(buf, 0, len);
					}
				}
			} else {
				_log.debug("remove " + name);
			}
			entry = zin.getNextEntry();
		}
		// Closing zout writes the central directory; dest is not a readable archive until this
		// runs.
		zin.close();
		zout.close();
	}
	
	/**
	 * Returns null for null and any non-URL path unchanged. An http or https path is downloaded to
	 * a new temp file and that file's absolute path is returned. The file name is the URL's last
	 * segment, with every character other than letters, digits, dot and dash replaced by "_".
	 */
	public static String resolveFile(String filePath, boolean isTrustAll) {
		if (filePath == null) {
			return null;
		}
		if (isUrl(filePath)) {
			_log.info("File path is a URL will try to download: " + filePath.replaceFirst("://[^/@]*@", "://"));
			try {
				File file = new File(filePath);
				URL url = new URL(filePath);
				
				File localFile = TempFileManager.getInstance().createTempFile2("fileFromUrl", file.getName().replaceAll("[^a-zA-Z0-9.-]", "_"), "", true);
				ReadableByteChannel rbc;
				String userInfo = url.getUserInfo();
				boolean isFactorySet = false, isVerifierSet = false;
				HostnameVerifier curVerifier = null;
				SSLSocketFactory curFactory = null;
				// The lock makes concurrent calls take turns changing the process-wide
				// HttpsURLConnection defaults. With isTrustAll, a socket factory built on
				// TrustAllManager and a verifier built from the path are installed only while the
				// connection is opened. The previous defaults are put back in the finally block.
				synchronized (FileUtils.class) {
				if (isTrustAll) {
					TrustManager[] trustAllManager = new TrustManager[] { new TrustAllManager() };
					try {
					     SSLContext sc = SSLContext.getInstance("TLS");
					     sc.init(null, trustAllManager, new SecureRandom());
					     curFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
					     isFactorySet = true;
					     HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
					} catch (Exception e) {
					}
					curVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

					isVerifierSet = true;
					HttpsURLConnection.setDefaultHostnameVerifier(new FilePathHostVerifier(filePath));
				}
				try {
					if (userInfo != null) {
						// URL user info such as user:pass is sent as an HTTP Basic Authorization
						// header, base64-encoded from the platform charset bytes.
						byte[] authEncBytes = Base64.encodeBase64(userInfo.getBytes());
						String authStringEnc = new String(authEncBytes);
						
						URLConnection urlConnection = url.openConnection();
						urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
						rbc = Channels.newChannel(urlConnection.getInputStream());
					} else {
						rbc = Channels.newChannel(url.openStream());
					}
				} finally {
					if (isVerifierSet) {
						HttpsURLConnection.setDefaultHostnameVerifier(curVerifier);
					}
					if (isFactorySet) {
						HttpsURLConnection.setDefaultSSLSocketFactory(curFactory);
					}
				}
				}
				FileOutputStream fos = new FileOutputStream(localFile);
				// Copies the response body into the file from position 0, with Long.MAX_VALUE as
				// the byte limit.
				fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
				fos.close();
				return localFile.getAbsolutePath();
			} catch (IOException e) {
				_log.error("Failed to download file", e);
				// Any IOException while creating, connecting or writing becomes an
				// InternalException marked USER_INPUT_ERROR.
				throw new InternalException(e, "Application download failed", InternalException.USER_INPUT_ERROR);
			}
		}
		return filePath;
	}

	/**
	 * Case-insensitive scheme check: only http and https count, and a null path throws
	 * NullPointerException.
	 */
	public static boolean isUrl(String filePath) {
		return filePath.toLowerCase().startsWith("http://") || filePath.toLowerCase().startsWith("https://");
	}
	
	/**
	 * Unlike copyFile, this declares IOException and does not create dest's parent directories.
	 */
	public static void copyFileSimple(File src, File dest) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
}
