/*
 * Background thread that waits one minute, then deletes old temp files. It gathers the files
 * TempFileManager tracks plus the ".tmp" files directly inside java.io.tmpdir. A file is deleted
 * only if it is older than a day and was modified before the cutoff given to the constructor.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ThreadWaits;

import java.io.File;
import java.util.Collection;

import org.apache.log4j.Logger;

public class TempFileCleaner extends Thread {
	private static final Logger log = Logger.getLogger(TempFileCleaner.class);
	
	private long cutoffTime;

    public TempFileCleaner(long cutoffTime) {
		super("TempFilesCleaner");
		this.cutoffTime = cutoffTime;
	}

	@Override
	public void run() {

		boolean done = false;
		while (!done) {

			try {
				ThreadWaits.sleep(60000L); // waits 1 minute before starting

				// done is true only until the next assignment, so an exception while listing ends
				// the thread. A later failure, or a completed pass, repeats the loop after another
				// minute.
				done = true;

				Collection<File> listFiles = TempFileManager.getInstance().listTempFiles();

				File tmpDir = new File(System.getProperty("java.io.tmpdir"));
				if (!tmpDir.isDirectory()) {
					log.error("The directory returned by System.getProperty(\"java.io.tmpdir\"), is not a directory, value is : "
							+ System.getProperty("java.io.tmpdir"));
				}
				listFiles.addAll(org.apache.commons.io.FileUtils.listFiles(tmpDir, new String[] { "tmp" }, false));

				done = false;

				int i = 0;
				for (File file : listFiles) {
					long lastModified = file.lastModified();
					long delta = System.currentTimeMillis() - lastModified;

					// Only names starting with tmp or APKTOOL qualify, and delta must exceed
					// 86,400,000 ms.
					if ((file.getName().startsWith("tmp") || file.getName().startsWith("APKTOOL"))
							&& (delta > 24 * 60 * 60 * 1000) && (cutoffTime > lastModified)) {
						file.delete();
					}

					// Pauses 2 seconds at i = 0, 20, 40 and so on, so a pass over 100 files pauses
					// five times.
					if ((i++) % 20 == 0) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
						}
					}
				}
			} catch (Exception e) {
				log.error("Error in TempFileCleaner thread", e);
			}
		}

	}
}
