/*
 * Background step that saves a SoftCachedImage to its file and then holds the image only through a
 * soft reference.
 */
package com.torlelin.imagecache;

class SoftSaveThread extends Thread {
	final SoftCachedImage owner;

	SoftSaveThread(SoftCachedImage owner,String name) {
		super(name);
		this.owner=owner;
	}

	@Override
	public void run() {
		// Does nothing if the image cannot be read, leaving the owner's in-memory image in place.
		if (owner.imageFile!=null && owner.imageFile.readImage()!=null) {
			owner.imageFile.saveImage();
			owner.imageFile.getFile().deleteOnExit();
			// Unlike ImageSaveThread, nothing is registered on the cleanup queue, so collection
			// never deletes the file.
			owner.cacheEntry=new SoftImageRef(owner.image,owner.imageFile.getFile());
			owner.image=null;
		} 
	}
}
