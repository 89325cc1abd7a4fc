/*
 * Wraps one BufferedImage so it can be moved from memory to a temporary file and read back later.
 * The constructor keeps the image in memory, picks BMP or PNG and reserves a temp file with that
 * extension. saveImage writes the image there and drops the in-memory copy, after which readImage
 * loads it from the file. Creation failures are only logged, leaving file null.
 */
package com.torlelin.recorder;

import com.torlelin.image.ImageUtils;
import com.torlelin.utils.TempFileManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

import org.apache.log4j.Logger;

public class ImageFile {
	
	private static final Logger _log = Logger.getLogger(ImageFile.class);
	
	private BufferedImage image;
	private File file;
	/**
	 * Read once at class load; only the system property value true, in any letter case, turns on
	 * the debug logging below.
	 */
	private static boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("experitest.extra.debug"));
	
	private String format = null;
	public File getFile() {
		return file;
	}

	public ImageFile(BufferedImage image) {
		this.image = image;
		try {
			detectFormat(image);
			// The extension comes from the format just detected, so detectFormat must run first;
			// if either step throws, a warning is logged and file stays null.
			file = TempFileManager.getInstance().createTempFile2("tmp", "." + format, "__STSM_REC_IMAGES__", false);
			if (debugEnabled) {
				_log.debug("File object created: " + file.getAbsolutePath());
			}
		} catch (Exception e) {
			_log.warn("could not create image wrapper", e);
		}
	}
	
	/**
	 * Chooses BMP when ImageIO has a BMP writer for this image's type, else PNG; once format is
	 * set, detection is skipped.
	 */
	private void detectFormat(BufferedImage img) {
		if (format == null) {
			synchronized (ImageFile.class) {
				if(format == null) {
					if (ImageIO.getImageWriters(ImageTypeSpecifier.createFromRenderedImage(img), "BMP").hasNext()) {
						format = "BMP";
					} else {
						 format = "PNG";
				     }
				}
			}
		}
	}
	
	public BufferedImage readImage() {
		// Returns the in-memory image until saveImage clears it, then reads the file; returns null
		// when there is no file or reading fails.
		if (image!=null) {
			return image;
		}
		if (file==null) {
			return null;
		}
		try {
			if (debugEnabled) {
				_log.debug("Read image from file: " + file.getAbsolutePath());
			}
			return ImageIO.read(file);
		} catch (Exception e) {
			_log.warn("Could not read image from file: " + file.getAbsolutePath());
			return null;
		} 
	}

	public synchronized void saveImage() { 
		try {
			if (debugEnabled) {
				_log.debug("Save image to file: " + file.getAbsolutePath() );
			}
			// Needs a constructor that succeeded, since file and format are used directly; PNG
			// goes through ImageUtils.writePng, any other format through ImageIO.
			if (format.equalsIgnoreCase("png")) {
				ImageUtils.writePng(image, file);
			} else {
				ImageIO.write(image, format, file);
			}
			// Flushing and nulling the image frees its memory and switches readImage over to the
			// file.
			image.flush();
			image=null;
		} catch (IOException e) {
			_log.error("Could not save image",e);
		}
	}

}
