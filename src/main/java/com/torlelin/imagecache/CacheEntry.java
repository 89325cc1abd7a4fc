/*
 * Handle for a cached image's backing file that can also be cleared; the phantom- and
 * soft-reference wrappers both implement it.
 */
package com.torlelin.imagecache;

import java.io.File;

public interface CacheEntry {
	File getFile();
	void clear();
}
