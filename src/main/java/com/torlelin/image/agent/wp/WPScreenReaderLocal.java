/*
 * Serves device screen frames to getFrame callers while a ScreenReaderThread, started by init over
 * this object, runs in the background. The reader is set up with a host and port. getFrame returns
 * the latest image and version held in atomics. A full request sets frameRequested and waits for
 * it to be cleared elsewhere before returning.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.DeviceInfo;
import com.torlelin.device.screen.DeviceFrame;
import com.torlelin.logging.Log4jConfigurator;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class WPScreenReaderLocal extends ScreenReaderBase 
														   implements ScreenReader {
	/**
	 * infoDevice is not stored. device is attached to every returned frame and may be null, as
	 * main passes it.
	 */
	public WPScreenReaderLocal(String host, int port, DeviceInfo infoDevice, WPScreenController device) {
		this.port = port;
		this.host = host;
		this.device = device;
	}
	
	@Override
	public void init() {
		readerThread = new ScreenReaderThread(this, 
																	  "WPScreenReader");
		readerThread.start();
	}

	public static void main(String... args) throws InterruptedException {

		WPScreenReaderLocal impl = new WPScreenReaderLocal(System.getProperty("wp.screen.host", "127.0.0.1"), WPDeviceImpl.screenPort(), null, null);
		impl.init();
		Thread.sleep(600000L);
	}

	Logger log = Log4jConfigurator.getLogger(WPScreenReaderLocal.class);

	AtomicBoolean frameRequested = new AtomicBoolean(false);

	/**
	 * Polls every 20 ms until an image exists and frameRequested is false. After 15000 ms (about
	 * 750 polls) it logs an error and returns the last image, or throws if there is none. With
	 * imageRequestOnly true, the flag is left as it is, so an existing image returns at once
	 * unless another request is pending.
	 */
	@Override
	public DeviceFrame getFrame(boolean imageRequestOnly)  {
	    long startTime = System.currentTimeMillis();
		if (!imageRequestOnly) {
			frameRequested.set(true);  
		}
		long startWaitTime = System.currentTimeMillis();
		
		int i = 0;
		while (!((latestImage.get() != null) && !frameRequested.get())){
			if ((System.currentTimeMillis()-startTime) > 15000) {
				log.error("Timeout getting image from the device");
				if (latestImage.get()!=null) {
					return new DeviceFrame(latestImage.get(), 
							     imageVersion.get(), 
										device); 
				} else {
					throw new RuntimeException("Timeout getting image from the device");
				}
			}
          try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// Ignore
		}
          ++i;
		} 
		if (i > 0) {
			log.warn("Delay in wait for image change: "+(System.currentTimeMillis() - startWaitTime));
		}

		frameRequested.set(false);  
		return new DeviceFrame(latestImage.get(), 
										   imageVersion.get(), 
										   device); 
	}
	/**
	 * Reads until buf is completely filled, because read may return fewer bytes than asked; a
	 * 10000-byte buffer may arrive as 4000 then 6000 bytes. End of stream before that throws a
	 * RuntimeException.
	 */
	final void readFully(byte[] buf, InputStream input) throws IOException {
		for (int posRead=0; posRead!=buf.length; ) {
			int readInThisIter = input.read(buf,posRead, buf.length-posRead);
			if (readInThisIter < 0) {
				throw new RuntimeException("Fail to read buffer");
			}
			posRead+=readInThisIter;
		}
		frameRead = true;
	}

	int port = -1;
	String host = null;
	DataInputStream in = null;
	Thread readerThread = null;
	long startTime = System.currentTimeMillis();
	int bufferSize = 10000;
	byte[] buffer = new byte[bufferSize];
	/**
	 * The latest image and its version are copied into each DeviceFrame; atomics let getFrame see
	 * values set on other threads.
	 */
	AtomicReference<BufferedImage> latestImage = 
			new AtomicReference<BufferedImage>(null);
	AtomicInteger imageVersion = new AtomicInteger(0);
	boolean frameRead = true;
	
	/**
	 * Only sets the inherited stopped flag, and returns without waiting for readerThread.
	 */
	@Override
	public void close(){
		stopped.set(true);
	}
}
