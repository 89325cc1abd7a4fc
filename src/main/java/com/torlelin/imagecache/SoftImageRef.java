/*
 * Soft reference to a loaded image paired with its backing file, so the file remains known after
 * the image has been dropped.
 */
package com.torlelin.imagecache;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.SoftReference;

public class SoftImageRef extends SoftReference<BufferedImage> implements CacheEntry{
	private File file;
	
	@Override
	public File getFile() {
		return file;
	}

	@Override
	public void clear() {
		super.clear(); 		
	}

	public SoftImageRef(BufferedImage referent,File f) {
		super(referent);
		// Stores a new File built from the path rather than the caller's instance.
		file=new File(f.getPath());
	}


}
