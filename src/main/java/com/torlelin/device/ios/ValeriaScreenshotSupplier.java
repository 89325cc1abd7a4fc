/*
 * Screen reader for an iOS device, implementing ImageReader2; an ImageRetriever does the
 * streaming. Every overridden method except setImageQuality first waits until the ready flag is
 * set, then works under the object's monitor. close stops the retriever, cancels its task, sends a
 * null screen to the listener, removes this supplier from the shared per-device map and closes the
 * screen client under lock. Static helpers convert ints and longs to and from bytes for the socket
 * protocol.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.IosScreenClient;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.screen.ImageReader2;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.image.ImageProperty;
import com.torlelin.logging.AbstractLevelLogger;
import com.torlelin.utils.ThreadWaits;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import javax.net.SocketFactory;

public class ValeriaScreenshotSupplier implements ImageReader2 {
	
	static final AbstractLevelLogger logger = AbstractLevelLogger.forClass(ValeriaScreenshotSupplier.class)
																 .withName("valeria");
	/**
	 * Shared by all suppliers; close removes entries while holding the class lock.
	 */
	private static final Map<DeviceInfo, ValeriaScreenshotSupplier> instances = new HashMap<>();
	private AtomicBoolean ready = new AtomicBoolean(false);
	ScreenListener screenListener;
	IosScreenClient screenClient;

	private Lock lock;

	ImageRateTracker frameTimeout;
	private ValeriaScreenshotSupplier$ImageRetriever retriever;
	private Future<?> retrieverFuture;

	String host;

	Device device;

	SocketFactory socketFactory;
	
	private ValeriaScreenshotSupplier() {
		
	}

	
	/**
	 * Spins in 10 ms sleeps with no timeout until ready is true.
	 */
	private void awaitReady() {
		while(!this.ready.get()) {
			ThreadWaits.sleep(10L);
		}
	}

	@Override
	public void setListener(ScreenListener listener) {
		awaitReady();
		synchronized (this) {
			screenListener = listener;
		}
	}

	@Override
	public void close() {
		awaitReady();
		logger.debug("Valeria sreenshot-supplier is being closed");
		synchronized (this) {
			if (retriever != null) {
				retriever.setStop();
			}
			if (retrieverFuture != null) {
				retrieverFuture.cancel(false);
			}

			if (screenListener != null) {
				// A null screen is sent to the listener as the last call it gets from close.
				screenListener.newScreen(null);
			}
			synchronized(ValeriaScreenshotSupplier.class) {
				this.instances.remove(this.device.getDeviceInfo());
			}
			lock.lock();
			try {
				if(screenClient!=null) {
					screenClient.close();
				}
			}finally {
				lock.unlock();
			}
		
		}
	}

	@Override
	public boolean isRunning() {
		awaitReady();
		synchronized (this) {
			return this.retriever != null && this.retriever.isRunning();
		}
	}



	@Override
	public void setFrameRate(long timeout) {
		awaitReady();
		synchronized (this) {
			frameTimeout.set(timeout);
		}
	}
	
	@Override
	public void setImageQuality(int quality) {
		logger.warn("setImageQuality method not implemented");
	}

	
	
	


	/**
	 * Passed to every PropertiedImage the retriever creates, with landscape rotation turned off.
	 */
	static final Hashtable<String, Object> renderingHints = new Hashtable<>(1);
	
	static {
		ImageProperty.ROTATE_IN_LANDSCAPE.storeProperty(renderingHints,Boolean.FALSE);
	}
	
	/**
	 * Reads 8 bytes in the platform's native byte order, unlike longToBytes and intToBytes, which
	 * always write the most significant byte first.
	 */
	static long readLong(DataInputStream is) throws IOException {
		byte[] bytes = new byte[8];
		is.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getLong();
	}
	
	public static int readInt(DataInputStream is) throws IOException {
		byte[] bytes = new byte[4];
		is.readFully(bytes);
		return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).getInt();
	}
	
	public static byte[] intToBytes(int value) {
		byte[] res = new byte[4];
		putInt(value,0,res);
		return res;
	}
	
	/**
	 * Writes value into target[startingIndex..startingIndex+3], most significant byte first; for
	 * example 0x01020304 gives 01 02 03 04. The unsigned shift makes -1 give four 0xFF bytes.
	 */
	public static void putInt(int value, int startingIndex, byte[] target) {
		for(int i = 3+startingIndex; i >= startingIndex; --i) {
			target[i] = (byte) (value & ((1 << 8) - 1));
			value >>>= 8;
		}
	}
	
	/**
	 * Same layout over 8 bytes: the lowest byte goes to index 7.
	 */
	static byte[] longToBytes(long x) {
	    byte[] bytes = new byte[8];
	    for(int i = bytes.length-1; i >= 0 ; --i) {
	    	bytes[i] = (byte) (x & ((1L << 8) - 1)); // only lower 8 bits
	    	x>>>=8;
	    }
	    return bytes;
	}
}
