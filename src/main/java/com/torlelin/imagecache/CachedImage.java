/*
 * Holds an image in memory only until a background thread has written it to a temporary file, then
 * serves it from that file. The save thread swaps the in-memory image for a phantom reference
 * registered on the shared queue. The daemon cleanup thread waits on that queue and deletes the
 * file once the CachedImage has been garbage collected. createThumbnail crops and optionally
 * resizes the saved image according to a ResizeMode.
 */
package com.torlelin.imagecache;

import com.torlelin.image.ImageUtils;
import com.torlelin.recorder.ImageFile;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CachedImage {
	static {
		// Started once, when the class is first loaded; as a daemon it does not keep the JVM
		// alive.
		CleanupThread cleanupThread=new CleanupThread("Image Temporary Files cleanup");
		cleanupThread.setPriority(Thread.MIN_PRIORITY);
		cleanupThread.setDaemon(true);
		cleanupThread.start();
	}
	/**
	 * Shared by every instance: save threads register phantom references here and CleanupThread
	 * takes them off.
	 */
	protected static ReferenceQueue<CachedImage> referenceQueue=new ReferenceQueue<CachedImage>();
	protected CacheEntry cacheEntry=null;
	protected BufferedImage image=null;
	ImageFile imageFile=null;
	BufferedImage thumbnail=null;

	static Logger _log=Logger.getLogger(CachedImage.class);
	
	/**
	 * Keeps each phantom reference strongly reachable; a reference object that is itself collected
	 * is never enqueued, so its file would never be deleted.
	 */
	protected static LinkedList<CacheEntry> cacheEntries=new LinkedList<CacheEntry>();
	
	/**
	 * Removes only the backing file from disk; clearing the reference and removing it from
	 * cacheEntries are left to the caller.
	 */
	protected static void deleteCacheEntry(CacheEntry cacheEntry) {
		File file=cacheEntry.getFile();
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(file.lastModified());
		file.delete();
		
	}
	
	/**
	 * Lets subclasses such as SoftCachedImage set the fields and start their own save thread
	 * instead of the default one.
	 */
	protected CachedImage() {
		
	}
	
	/**
	 * Writes the in-memory image if it is still held; if there is none, or writing it fails,
	 * copies the saved file instead, which fails when the background save has not yet written it.
	 */
	public boolean saveToFile(File file) {
		BufferedImage image=this.image;
		if (image!=null) {
			try {
				ImageUtils.writeImage(image,file);
				return true;
			} catch (IOException ioe) {
				_log.error("Can't write file",ioe);
			}
		}
		try {
			FileUtils.copyFile(imageFile.getFile(), file);
			return true;
		} catch (Exception e) {
			_log.error("Failed to copy file",e);
			return false;
		}
		
	}
	public File getFile() {
		return imageFile.getFile();
	}
	/**
	 * The image stays in memory until ImageSaveThread has saved it and set this field to null.
	 */
	public CachedImage(BufferedImage image) {
		this.image=image;
		imageFile=new ImageFile(image);
		new ImageSaveThread(this,"Save image to file").start();		
	}
	
	/**
	 * Works on the image read back from its file, not on the in-memory copy. With cropRect 100x80
	 * and dimension 200x150, SHRINK keeps the 100x80 crop, STRETCH and STRETCH_OR_SHRINK resize it
	 * to 200x150, and STRETCH_OR_CROP throws IllegalStateException.
	 */
	public void createThumbnail(Rectangle cropRect,Dimension dimension,ResizeMode rm){
		if (dimension==null) return;
		BufferedImage fileImage=imageFile.readImage();
		if(fileImage==null)
			return ;
		if(cropRect==null)
			cropRect=new Rectangle(fileImage.getWidth(),fileImage.getHeight());
		//handle problematic cases with element recognition
		if(cropRect.x>fileImage.getWidth()||cropRect.y>fileImage.getHeight()
				||cropRect.x+cropRect.width<0||cropRect.y+cropRect.height<0) {
			_log.warn("Crop image isn't in image borders! Element recognition is problematic.");
			// A crop that lies wholly outside the image falls back to the full image rather than
			// producing an empty crop.
			cropRect=new Rectangle(fileImage.getWidth(),fileImage.getHeight());
		}
		fileImage= ImageUtils.cropImage(fileImage, cropRect);
		switch (rm) {
		case STRETCH:
			// Only a crop larger than the target in both width and height is kept at its own size;
			// any other crop is scaled to the target.
			if(cropRect.getHeight()>dimension.getHeight()&&
					cropRect.getWidth()>dimension.getWidth())
				thumbnail=fileImage;
			else
				try{
					thumbnail=ImageUtils.resizeImage(fileImage, dimension.width, dimension.height);
				}catch(Exception e){ 
					// On a resize failure the trace is printed and the previous thumbnail,
					// possibly null, is kept.
					e.printStackTrace();
				}
			
			break;
		case STRETCH_OR_CROP:
			
			if(cropRect.getHeight()>dimension.getHeight()&&
					cropRect.getWidth()>dimension.getWidth())
					thumbnail=fileImage;
			else
				throw new IllegalStateException();
			break;
		case STRETCH_OR_SHRINK:
				try{
					thumbnail=ImageUtils.resizeImage(fileImage, dimension.width, dimension.height);
				}catch(Exception e){ 
					e.printStackTrace();
				}
			break;
			
		case SHRINK:
			if(cropRect.getHeight()<=dimension.getHeight()&&
					cropRect.getWidth()<=dimension.getWidth())
				thumbnail=fileImage;
			else
				try{
					thumbnail=ImageUtils.resizeImage(fileImage, dimension.width, dimension.height);
				}catch(Exception e){ 
					e.printStackTrace();
				}
			
			break;
		default:
			break;
		}
		
	}
	public BufferedImage getThumbnail(){
		return thumbnail;
	}
	/**
	 * Reads the file again on every call once the in-memory image has been dropped.
	 */
	public BufferedImage getImage() {
		BufferedImage image=this.image;
		if (image!=null) return image;
		return imageFile.readImage();
	}
}
