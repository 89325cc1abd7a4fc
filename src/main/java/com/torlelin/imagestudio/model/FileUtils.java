package com.torlelin.imagestudio.model;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

import com.torlelin.logging.Log4jConfigurator;

/**
 * Static file, zip and XML helpers; zip entry name overrides are kept per thread.
 */
public class FileUtils {

	/**
	 * Per thread, maps a file written under a substitute name to the name it should have inside a
	 * zip.
	 */
	private static ThreadLocal<Map<File, String>> nameOverrides = new ThreadLocal<Map<File, String>>();

	/**
	 * Seeded with the current time, so substitute names rarely clash with earlier runs.
	 */
	private static AtomicLong fileCounter = new AtomicLong(System.currentTimeMillis());

	private static final String[] INVALID_NAME_CHARS = new String[]{
		//@formatter:off
		"\n",
		"\r",
		"\t",
		"\0",
		"\f",
		"`",
		"?",
		"*",
		"<",
		">",
		"|",
		"\"",
		":",
		"\\",
		"/"
		//@formatter:on
	};


	private static org.apache.log4j.Logger _log = Log4jConfigurator.getLogger(FileUtils.class);

	/**
	 * Collects all the files matching the <code>filter</code> in the given
	 * directory. Subdirectories are searched.
	 * 
	 * @param root
	 *            the root dir
	 * @param filter
	 *            the filter
	 * @param files
	 *            the collected files
	 */
	public static void collectFiles(File root, FilenameFilter filter, List<File> files) {
		// listFiles returns null for a non-directory or an I/O error; such roots add nothing.
		File[] list = root.listFiles();
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				collectFiles(list[i], filter, files);
			} else {
				// Directories are only recursed into and are never passed to the filter.
				if (filter.accept(list[i].getParentFile(), list[i].getName())) {
					files.add(list[i]);
				}
			}
		}
	}

	/**
	 * Test
	 * @param args
	 */
	public static void main(String... args) {
		File file = new File("\\\\Computer\\Galaxy Nexus\\Internal Storage\\com.imdb.mobile.Home.1.apk");
		System.out.println(file.exists());

		File[] roots = File.listRoots();
		for (File file2 : roots) {
			System.out.println(file2);
		}

	}

	/**
	 * Returns an XML DOM document from an input stream. Optionally, validation can be
	 * performed if the input stream is for a XML file which has a schema declaration.
	 * 
	 * @param is
	 *            the input stream to use
	 * @param validate
	 *            whether validation should be performed or not
	 * @return A Document object
	 */
	public static Document parseXml(InputStream is, boolean validate) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Block external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Validation applies only when the document declares a DTD or schema.
			dbf.setValidating(validate);
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(is);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Created lazily per thread; entries stay until removed and are not cleared here.
	 */
	public static Map<File, String> getNameOverrides() {
    	Map<File, String> map = nameOverrides.get();
    	if (map == null) {
    		map = new HashMap<File, String>();
    		nameOverrides.set(map);
    	}
    	return map;
    }
    
    

	/**
	 * Returns an XML DOM document from a file. Optionally, validation can be
	 * performed if the input stream is for a XML file which has a schema declaration.
	 * 
	 * @param fileName
	 *            the file name to use
	 * @param validate
	 *            whether validation should be performed or not
	 * @return A Document object
	 */
	public static Document parseXmlFile(String fileName, boolean validate) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Block external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setValidating(validate);
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(new File(fileName));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies <code>src</code> to <code>dest</code>. If <code>dest</code> is a
	 * path not exist, it will be created.
	 * 
	 * @param src
	 *            the src file
	 * @param dest
	 *            the dest file
	 */
	public static void copyFile(File src, File dest) {
		try {
			// A relative name with no parent is written in the working directory.
			if (dest.getParentFile() != null) {
				if (!dest.getParentFile().exists()) {
					dest.getParentFile().mkdirs();
				}
			}
			FileInputStream is = null;
			FileOutputStream os = null;
			try {
				is = new FileInputStream(src);
				os = new FileOutputStream(dest);
				byte[] buf = new byte[4096];
				int num = 0;
				while ((num = is.read(buf)) != -1) {
					os.write(buf, 0, num);
				}
			} finally {
				closeStream(is);
				closeStream(os);
			}
		} catch (Throwable error) {
			// Rethrows checked exceptions unchanged without wrapping them.
			throw rethrow(error);
		}
	}

	/**
	 * Closes a stream and ingnores any exceptions.
	 * 
	 * @param stream
	 *            An object which implements the <code>Closeable</code> interface.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Reads the content from a input stream, UTF-8 encoded, and returns a string.
	 */
	public static String read(InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuffer b = new StringBuffer();
		String line = null;
		while ((line = r.readLine()) != null) {
			// Line endings become \n, and trim removes surrounding whitespace, including leading
			// whitespace in the content.
			b.append(line).append('\n');
		}
		return b.toString().trim();
	}

	/**
	 * Saves the input stream to a file.
	 * 
	 * @param is
	 *            the inputs stream
	 * @param file
	 *            the file to create
	 * @throws IOException
	 */
	public static void saveInputStreamToFile(InputStream is, File file) throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}

		FileOutputStream fout = new FileOutputStream(file);
		try {
			byte[] buff = new byte[4000];
			int bytesRead = 0;
			while ((bytesRead = is.read(buff)) != -1) {
				fout.write(buff, 0, bytesRead);
			}
		} finally {
			// The caller's input stream is closed here as well.
			fout.close();
			is.close();
		}

	}

    /**
     * Removes illegal chars from a file name. Can be used before saving a file
     * to disk, for a safer file name.
     * 
     * @param docName
     *            the name to sanitize
     * @return the sanitized name
     */
    public static String sanitizeFileName(String docName) {
        for (String s : INVALID_NAME_CHARS) {
            // Pattern.quote is needed because characters such as ? * | \ are regex metacharacters.
            docName = docName.replaceAll(Pattern.quote(s), "");
        }
        return docName;
    }

	/**
	 * Creates a <code>File</code> object based on the given <code>dir</code>
	 * and <code>name</code>. Checks with the file system whether the given
	 * name is taken. If it is, it changes it accordingly.
	 * 
	 * @param dir
	 *            the directory of the file
	 * @param name
	 *            the requested name for the file
	 * @return the file object
	 */
	public static File uniqueFile(File dir, String name) {
		// ensure it has some sanity
	    name = sanitizeFileName(name);

		// The reserved set stops two calls from handing out the same name before either file is
		// written.
		File file = new File(dir, name);
		if (!file.exists() && !reservedFiles.contains(file)) {
			reservedFiles.add(file);
			return file;
		}
		// Only the last dot splits the extension: a.b.png gives a.b_1.png, a.b_2.png and so on.
		int idx = name.lastIndexOf('.');
		String base;
		String ext;
		if (idx < 0) {
			base = name;
			ext = "";
		} else {
			base = name.substring(0, idx);
			ext = name.substring(idx);
		}
		int count = 1;
		while (file.exists() || reservedFiles.contains(file)) {
			file = new File(dir, base + "_" + count + ext);
			count++;
		}
		reservedFiles.add(file);
		return file;
	}

	/**
	 * Shared static set with no locking; names stay reserved for the life of the JVM.
	 */
	public static HashSet<File> reservedFiles = new HashSet<File>();

	/**
	 * Zips the dir structure.
	 * 
	 * @param dir
	 *            the dir to zip
	 * @param zip
	 *            the output zip file
	 * @throws IOException
	 */
	public static void zip(File dir, File zip) throws IOException {
		URI base = dir.toURI();
		Deque<File> queue = new LinkedList<File>();
		// Depth-first walk; the root itself gets no entry, and names are taken relative to it.
		queue.push(dir);

		// create all necessary paths
		if (!zip.getParentFile().exists()) {
			zip.getParentFile().mkdirs();
		}

		Closeable closeable = new FileOutputStream(zip);
		try {
			Closeable closeable2 = new ZipOutputStream((FileOutputStream) closeable);
			try {
				ZipOutputStream out = (ZipOutputStream) closeable2;
				while (!queue.isEmpty()) {
					dir = queue.pop();
					// listFiles is null for unreadable directories and this loop then throws.
					for (File kid : dir.listFiles()) {
						String name = relativePath(base, kid);

						if (kid.isDirectory()) {
							queue.push(kid);
							// Zip directory entries must end in "/" to be read back as
							// directories.
							name = name.endsWith("/") ? name : name + "/";
							out.putNextEntry(new ZipEntry(name));
						} else {
							out.putNextEntry(new ZipEntry(name));
							copy(kid, out);
							out.closeEntry();
						}
					}
				}
			} finally {
				closeable2.close();
			}
		} finally {
			closeable.close();
		}
	}

	/**
	 * Zips only the files in the specified dir.
	 * 
	 * @param dir
	 *            the directory with files to zip
	 * @param zip
	 *            the output zip file
	 * @throws IOException
	 */
	public static void zipFilesFlat(File dir, File zip) throws IOException {
		URI base = dir.toURI();

		// create all necessary paths
		if (!zip.getParentFile().exists()) {
			zip.getParentFile().mkdirs();
		}

		Closeable closeable = new FileOutputStream(zip);
		try {
			Closeable closeable2 = new ZipOutputStream((FileOutputStream) closeable);
			try {
				ZipOutputStream out = (ZipOutputStream) closeable2;
				for (File kid : dir.listFiles()) {
					String name = relativePath(base, kid);

					// Subdirectories are skipped, not descended into.
					if (!kid.isDirectory()) {
						out.putNextEntry(new ZipEntry(name));
						copy(kid, out);
						out.closeEntry();
					}
				}
			} finally {
				closeable2.close();
			}
		} finally {
			closeable.close();
		}
	}

    private static String relativePath(URI base, File file) {
        Map<File, String> overrides = getNameOverrides();
        // An override restores the original name of a file written under a substitute by
        // copy(InputStream, File).
        String path = overrides.get(file);
        if (path != null) {
            return path;
        } else {
            return base.relativize(file.toURI()).getPath();
        }
    }

	/**
	 * Unzips a file into a directory structure.
	 * 
	 * @param target
	 *            the file to unzip
	 * @param directory
	 *            the directory to create
	 * @param overwrite
	 *            whether to overwrite extracted files
	 * @throws IOException
	 */
	public static void unzip(File target, File directory, boolean overwrite) {
		try (ZipFile zipFile = new ZipFile(target)) {
			for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();
				File file = new File(directory, entry.getName());
				// Rejects entries such as ../x that would resolve outside the target directory.
				if (!isWithinDirectory(directory, file)) {
					throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// Parent directories are created even for entries that are then skipped.
					file.getParentFile().mkdirs();
					if (overwrite == false && file.exists()) {
						continue;
					}
					InputStream is = zipFile.getInputStream(entry);
					try {
						copy(is, file);
					} finally {
						is.close();
					}
				}
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	private static boolean isWithinDirectory(File directory, File file) throws IOException {
		// A null directory means the current working directory, the same base new File(null, name)
		// resolves against.
		File dir = directory != null ? directory : new File("").getAbsoluteFile();
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Adding the separator stops /out-other from matching the base /out.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Copies all bytes from the input stream to the output stream.
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buff = new byte[1024];
		// A read of zero bytes loops again; only -1 ends the copy.
		for (int len; (len = input.read(buff)) >= 0;) {
			output.write(buff, 0, len);
		}
	}

	/**
	 * Copies the content of the file to the output stream.
	 */
	private static void copy(File file, OutputStream output) throws IOException {
		FileInputStream is = new FileInputStream(file);
		try {
			copy(is, output);
		} finally {
			is.close();
		}
	}

	/**
	 * Writes the input stream to the file. If the file cannot be created, a
	 * substitute name is used and the original name is kept as an override.
	 */
	public static void copy(InputStream input, File file) {
		try {
			boolean createFile = false;
			try {
				// Creation can fail when the file system rejects the name, in which case a
				// counter-based name is used.
				boolean result = file.createNewFile();
				createFile = result;
			} catch (IOException e) {
				_log.warn("Could not create file " + file + ", will try substitute");
			}
			if (createFile || file.exists()) {
				// file existed, or was created
			} else {
				String origName = file.getName();
				String newName = "" + fileCounter.incrementAndGet();

				file = new File(file.getAbsoluteFile().getParent(), newName);
				// Recorded in this thread's map so that zipping in the same thread restores the
				// original name.
				getNameOverrides().put(file, origName);
			}
			OutputStream output = new FileOutputStream(file);
			try {
				copy(input, output);
			} finally {
				output.close();
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	/**
	 * Checks whether there are common names (files names) between two folders.
	 * 
	 * @param folder1
	 * @param folder2
	 * @return <code>true</code> is there is at least one matching element
	 */
	public static boolean hasMatchingNames(File folder1, File folder2) {
		// Only names are compared, not contents; an empty or missing folder gives false.
		if (folder1 != null && folder1.exists() && folder2 != null && folder2.exists()
				&& folder1.listFiles() != null && folder1.listFiles().length > 0) {
			for (File fileFromFolder2 : folder2.listFiles()) {
				if (fileFromFolder2 == null || !fileFromFolder2.exists() || fileFromFolder2.getName() == null) {
					continue;
				}

				for (File fileFromFolder1 : folder1.listFiles()) {
					if (fileFromFolder1 == null || !fileFromFolder1.exists()
							|| fileFromFolder1.getName() == null) {
						continue;
					}
					if (fileFromFolder1.getName().equals(fileFromFolder2.getName())) {
						return true;
					}
				}

			}
		}
		return false;
	}

    /**
     * Replace in the specified file all occurrences of the string in the
     * first parameter by the string in the second parameter.
     * 
     * @param file
     *            the file that will be modified
     * @param oldString
     *            the string that will be replaced
     * @param newString
     *            replacing oldString
     */
    public static boolean replaceInFile(File file, CharSequence oldString, CharSequence newString) {

        BufferedReader br = null;
        FileWriter fw = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line = "";
            String answer = "";
            while ((line = br.readLine()) != null) {
                // Every line ends up ending in \r\n whatever it used before, and the platform
                // default charset is used.
                answer += line + "\r\n";
            }
            // Replacing oldString with newString in the answer
            answer = answer.replace(oldString, newString);
            // Overwriting the input file

            fw = new FileWriter(file);
            // On success fw is closed in finally, which flushes the text.
            fw.write(answer);
            return true;
        } catch (IOException error) {
            _log.error(error);
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException error) {
                    _log.error(error);
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (IOException error) {
                    _log.error(error);
                }
            }
        }
        return false;
    }

	public static String toString(Document document) {

		DOMImplementationLS impl = (DOMImplementationLS) document.getImplementation();
		LSSerializer ser = impl.createLSSerializer();
		// Output is pretty-printed; UTF-8 is declared, but characters go to a StringWriter.
		ser.getDomConfig().setParameter("format-pretty-print", true);
		LSOutput output = impl.createLSOutput();
		output.setEncoding("UTF-8");
		StringWriter strOut = null;
		try {
			strOut = new StringWriter();
			output.setCharacterStream(strOut);
			ser.write(document, output);
		} catch (LSException e) {
			throw new RuntimeException("Error converting to String", e);
		}
		return strOut.toString();
	}

    public static Long fileLength(File file) {
        if (file == null) {
            // -1 marks a null file; a missing file gives 0 from File.length.
            return -1l;
        }
        return file.length();
    }

    public static boolean isFilePath(String path) {
        try {
            Paths.get(path);
        } catch (InvalidPathException | NullPointerException error) {
            return false;
        }
        return true;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions pass through undeclared; the return type
        // exists only so callers can write throw rethrow(e).
        throw (T) thrown;
    }
}
