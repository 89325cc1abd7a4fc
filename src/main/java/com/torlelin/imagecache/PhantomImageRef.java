/*
 * Phantom reference to a CachedImage that remembers the image's backing file, so the file can
 * still be found after the image has been collected.
 */
package com.torlelin.imagecache;

import java.io.File;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * get() on a PhantomReference always returns null, which is why the file is kept in its own field.
 */
public class PhantomImageRef extends PhantomReference<CachedImage> implements CacheEntry {
	private File file;

	@Override
	public File getFile() {
		return file;
	}


	@Override
	public void clear() {
		super.clear(); 
	}
	public PhantomImageRef(CachedImage referent, ReferenceQueue<CachedImage> q,File f) {
		super(referent, q);
		file=f;
	}

}
