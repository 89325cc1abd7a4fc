/*
 * Polls full PNG screenshots of one device from its remote agent on a background
 * PngScreenshotLoop, keeping the latest decoded image and pushing each frame to a listener. The
 * constructor assigns an id, builds a rate tracker, and opens a devices client with a 5000
 * timeout. It then starts the loop on a shared cached pool and registers the reader by serial
 * number, stopping the loop of any earlier reader for that device. The loop reads screenService,
 * throttle, latestImage, listener and deviceInfo directly. close stops and cancels the loop, sends
 * null to the listener and closes the client under a lock.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.ios.screen.ImageReader2;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.utils.NamedThreadFactory;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class PngIosScreenReader implements ImageReader2 {
    DeviceInfo deviceInfo;
    /**
     * Most recent decoded screenshot, written by the loop thread; null until the first frame
     * arrives.
     */
    AtomicReference<BufferedImage> latestImage = new AtomicReference<BufferedImage>(null);
    final static Logger _log = Logger.getLogger(PngIosScreenReader.class);
    /**
     * Shared by every reader in the process; each reader submits exactly one loop task to it.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Titan-"));
    private Future<?> captureFuture = null;
    ScreenListener listener;
    /**
     * Serializes closing the client; close may run on a caller thread or on the loop thread after
     * an error.
     */
    private Lock lock = new ReentrantLock(false);
    private static AtomicLong idCounter = new AtomicLong();
    private PngScreenshotLoop capturer = null;
    private long id = -1;
    ImageRateTracker throttle;
    /**
     * Maps each serial number to the reader created last for it, so a new reader can stop its
     * predecessor's loop.
     */
    private static HashMap<String, PngIosScreenReader> instancesByDevice = new HashMap<String, PngIosScreenReader>();
    
    /*remote service*/
    IosDevicesService screenService;

    public PngIosScreenReader(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.id = idCounter.incrementAndGet();
        // The loop waits on this tracker each frame; setFrameRate changes its rate.
        this.throttle = new ImageRateTracker(1000, deviceInfo);
        // init starts the new loop before the old one is stopped, so both may briefly poll the
        // same device; if init throws, the earlier reader stays registered and running.
        init();
        
        if (instancesByDevice.containsKey(deviceInfo.getSerialNumber())) {
            PngIosScreenReader previous = instancesByDevice.remove(deviceInfo.getSerialNumber());
            if (previous.capturer != null) {
                previous.capturer.setStop();
                _log.info("Titan " + previous.id + " was removed and stopped");
            }
        }
        
        instancesByDevice.put(deviceInfo.getSerialNumber(), this);
    }

    /* (non-Javadoc)
	 * @see com.torlelin.device.ios.screen.ImageReader2#setListener(com.torlelin.device.ios.screen.ScreenListener)
	 */
    @Override
	public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    private void init() {
        screenService = null;
        try {
        	 String[] str = deviceInfo.getRemoteAgent().split(":");
        	 int port = Integer.parseInt(str[1]);
        	
            // Every frame request from the loop goes through this client.
            screenService = AgentManagementClientFactory.createIosService(str[0], port, 5000, deviceInfo.isAgentSecured());          
        } catch (Exception e) {
            _log.error("could not connect to device on " + deviceInfo.getRemoteAgent(), e);
            if (screenService != null) {
            	AgentManagementClientFactory.closeClient(screenService);
            }
            throw new RuntimeException("Could not create connection to device screen");
        }
               
        capturer = new PngScreenshotLoop(this);
        this.captureFuture = executor.submit(capturer);
    }

    /* (non-Javadoc)
	 * @see com.torlelin.device.ios.screen.ImageReader2#close()
	 */
    @Override
	public void close() {
        _log.info("Closing image reader for " + deviceInfo);
        if (capturer != null) {
            capturer.setStop();
        }
        if (captureFuture != null) {
            // cancel(false) does not interrupt a running pass; the loop leaves at its next stop
            // check, already set above.
            captureFuture.cancel(false);
        }
        if (listener != null) {
            // A null screen tells the listener no image is available any more.
            listener.newScreen(null);
        }
        lock.lock();
        try {
            if (screenService != null) {
            	AgentManagementClientFactory.closeClient(screenService);
            }
        } finally {
            lock.unlock();
        }
    }

    /* (non-Javadoc)
	 * @see com.torlelin.device.ios.screen.ImageReader2#isRunning()
	 */
    @Override
	public boolean isRunning() {
        return !capturer.isStopped();
    }

    /* (non-Javadoc)
	 * @see com.torlelin.device.ios.screen.ImageReader2#setFrameRate(long)
	 */
    @Override
	public void setFrameRate(long fps) {
        throttle.set(fps);
    }
    
    /* (non-Javadoc)
	 * @see com.torlelin.device.ios.screen.ImageReader2#setImageQuality(int)
	 */
    @Override
	public void setImageQuality(int percentage) {
    	_log.warn("setImageQuality method not implemented");
      }
}
