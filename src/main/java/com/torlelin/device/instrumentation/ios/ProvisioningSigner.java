/*
 * Turns an existing input file into a provisioning profile, a .p12 file and an encrypted password
 * in a fresh temp directory. sign() builds an archive in a temp file through
 * ProvisioningBundleCreator, extracts it into that directory with ZipUtils, then deletes the
 * archive. The getters only name files inside that directory, so they point at extracted content
 * only after sign().
 */
package com.torlelin.device.instrumentation.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.EncryptUtils;
import com.torlelin.utils.TempFileManager;

import java.io.File;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public class ProvisioningSigner {
	private File file;
	private File tmpDir = null;

	public ProvisioningSigner(File file) {
		this.file = file;
		if (!file.exists()) {
			throw new InternalException(null, "File not found: " + file.getAbsolutePath(), InternalException.INTERNAL_ERROR);
		}
	}

	public void sign() {
		tmpDir = TempFileManager.getInstance().createTempDirectory();
		
		File tmpFile = TempFileManager.getInstance().createTempFile2("abcd", ".tmp", null, true);
		ProvisioningBundleCreator.createBundle(file, tmpFile, 1037);
		
		ZipUtils.extractIpa(tmpFile, tmpDir);
		
		FileUtils.deleteQuietly(tmpFile);
	}
	
	/**
	 * Before sign(), tmpDir is null, and File then resolves the name against the working
	 * directory.
	 */
	public File getMobileProvisionFile() {
		return new File(tmpDir, "out.mobileprovision");
	}
	
	public File getP12File() {
		return new File(tmpDir, "out.p12");
	}
	
	/**
	 * Decrypts the contents of "_a" from the extracted directory with a fixed key. Checked
	 * exceptions from reading the file are rethrown unchecked.
	 */
	@SneakyThrows
	public String getPassword() {
		String key = "<decryption-key>";
		return EncryptUtils.decrypt(FileUtils.readFileToString(new File(tmpDir, "_a")), key);
	}
}
