/*
 * CachedImage variant that keeps the image behind a soft reference after saving, so memory
 * pressure can drop it and it is reloaded from the file when needed. SoftSaveThread must finish
 * before cacheEntry is set; until then getImage serves the in-memory image. Files are removed by
 * deleteImage or when the JVM exits, not by CleanupThread.
 */
package com.torlelin.imagecache;

import com.torlelin.recorder.ImageFile;

import java.awt.image.BufferedImage;

import org.apache.log4j.Logger;

public class SoftCachedImage extends CachedImage {
	private static Logger _log=Logger.getLogger(SoftCachedImage.class);
	public SoftCachedImage(BufferedImage image) {
		this.image=image;
		imageFile=new ImageFile(image);
		new SoftSaveThread(this,"Save image to file").start();
	}

	/**
	 * Deletes only the backing file on disk; the reference object is left in place.
	 */
	public void deleteImage() {
		deleteCacheEntry(cacheEntry);
	}

	/**
	 * Tries the in-memory image, then the soft reference, then the file; a reload is wrapped in a
	 * fresh soft reference so later calls can reuse it.
	 */
	@Override
	public BufferedImage getImage() {
		if (image!=null) return image;
		BufferedImage img=((SoftImageRef)cacheEntry).get();
		if (img!=null) return img;

		img=imageFile.readImage();

		if(img==null) return null;

		cacheEntry=new SoftImageRef(img,imageFile.getFile());
		img=null;
		return ((SoftImageRef)cacheEntry).get();

	}

}
