// Stand-in for jsystem.utils.FileUtils of the JSystem test framework (not served by any registry):
// only the members the program calls.
package jsystem.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

public class FileUtils {
	/** Adds the text to the end of the file, creating it if needed. */
	public static void append(String fileName, String text) {
		try (Writer w = new FileWriter(fileName, true)) {
			w.write(text);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The file's MD5 digest in hex, as a number (no leading zeros). */
	public static String getMD5(File file) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
		return new BigInteger(1, digest).toString(16);
	}
}
