/*
 * Background thread that takes ImageFile objects off a queue and saves each one, logging its write
 * time. It runs until stop is set, its sleep is interrupted, or memory runs low.
 */
package com.torlelin.recorder;

import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.Reporter;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes queued images on a background thread.
 */

class ImageWriterThread extends Thread {

	public ImageWriterThread() {
		super("WriterThread");
	}

	public LinkedBlockingQueue<ImageFile> queue = new LinkedBlockingQueue<ImageFile>();

	public boolean stop = false;

	public void run() {
		long startTime;
		while (!stop) {
			// Obtainable memory is max - total + free in MB. For example, 512 - 500 + 2 = 14 keeps
			// going; below 10, low memory is reported and the thread exits with the queue
			// unwritten.
			if ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory()) / 1000000 < 10) {
				super.setPriority(MAX_PRIORITY);
				Reporter.getDelegate().onLowMemory();
				return;
			}
			// poll does not block, so an empty queue is checked again every 100 ms.
			ImageFile imageFile = queue.poll();
			if (imageFile == null) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			startTime = System.currentTimeMillis();
			imageFile.saveImage();
			Log4jConfigurator.getLogger(getClass()).debug("Image writing time: "	+ (System.currentTimeMillis() - startTime));
			System.gc();
			Log4jConfigurator.getLogger(getClass()).debug("Queue size: " + queue.size());
		}
	}

}
