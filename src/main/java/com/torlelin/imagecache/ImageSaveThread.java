/*
 * Background step that writes a CachedImage to its temporary file and then hands its lifetime over
 * to phantom-reference cleanup.
 */
package com.torlelin.imagecache;

class ImageSaveThread extends Thread {
	final CachedImage owner;

	ImageSaveThread(CachedImage owner,String name) {
		super(name);
		this.owner=owner;
	}

	@Override
	public void run() {
		// Does nothing if the image cannot be read, leaving the owner's in-memory image in place.
		if (owner.imageFile!=null && owner.imageFile.readImage()!=null) {
			owner.imageFile.saveImage();
			owner.imageFile.getFile().deleteOnExit();
			// Registers on the shared queue so CleanupThread deletes the file once the owner is
			// collected; deleteOnExit covers files still present when the JVM shuts down.
			owner.cacheEntry=new PhantomImageRef(owner,CachedImage.referenceQueue,owner.imageFile.getFile());
			// After this the owner serves its image from the file; the entry is then kept
			// reachable through cacheEntries.
			owner.image=null;
			CachedImage.cacheEntries.add(owner.cacheEntry);
		} 
	}
}
