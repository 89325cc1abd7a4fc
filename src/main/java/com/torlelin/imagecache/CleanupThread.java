/*
 * Daemon loop that deletes the temporary file of each collected CachedImage, taking entries from
 * the shared reference queue.
 */
package com.torlelin.imagecache;

final class CleanupThread extends Thread {
	CleanupThread(String name) {
		super(name);
	}

	@Override
	public void run() {
        // remove() blocks until a reference is enqueued; only PhantomImageRef objects are
        // registered on this queue, which is what makes the CacheEntry cast hold.
        while(true) {
            try {
                CacheEntry entry=(CacheEntry)CachedImage.referenceQueue.remove();

                CachedImage.deleteCacheEntry(entry);
                entry.clear();
                CachedImage.cacheEntries.remove(entry); 
            }
            catch (Throwable e) {
            	// Any failure is logged and the loop carries on, so one bad entry does not stop
            	// later cleanups.
            	CachedImage._log.error(e);
            }
        }
	}
}
