package com.torlelin.device.instrumentation.ios;

import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.util.Random;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

/**
 * Writes the .def bundle: a zip of out.mobileprovision, out.p12 and _a (the encrypted p12 password),
 * its bytes masked with a stream seeded by the bundle key. ProvisioningSigner opens it again with
 * createBundle(def, zip, BUNDLE_KEY), since masking twice gives the zip back.
 */
public class ProvisioningBundleCreator {
	/**
	 * Changing this makes every bundle written before unreadable, since the mask stream comes from
	 * this seed.
	 */
	static final int BUNDLE_KEY = 1037;

	@SneakyThrows
	public static void createBundle(File mobileProvision, File p12, String p12Password, File bundle) {
		File dir = TempFileManager.getInstance().createTempDirectory();
		try {
			FileUtils.copyFile(mobileProvision, new File(dir, "out.mobileprovision"));
			FileUtils.copyFile(p12, new File(dir, "out.p12"));
			FileUtils.writeStringToFile(new File(dir, "_a"), EncryptUtils.encrypt(p12Password, "<decryption-key>"), "UTF-8");
			// The zip goes beside the temp folder, not into it, so zipping the folder doesn't pick
			// up its own output.
			File zip = new File(dir.getParentFile(), dir.getName() + ".zip");
			ZipUtils.zip(dir, zip);
			createBundle(zip, bundle, BUNDLE_KEY);
			FileUtils.deleteQuietly(zip);
		} finally {
			// The temp folder is removed whether or not the bundle was written.
			FileUtils.deleteQuietly(dir);
		}
	}

	@SneakyThrows
	public static void createBundle(File in, File out, int key) {
		// Reads the whole file into memory.
		byte[] bytes = FileUtils.readFileToByteArray(in);
		// java.util.Random's sequence is fixed for a seed, so the same key always yields the same
		// mask.
		Random mask = new Random(key);
		for (int i = 0; i < bytes.length; i++) {
			// XOR with the same byte twice restores it: 0x41 masked with 0x5A is 0x1B, and 0x1B
			// with 0x5A is 0x41 again.
			bytes[i] ^= (byte) mask.nextInt(256);
		}
		FileUtils.writeByteArrayToFile(out, bytes);
	}
}
