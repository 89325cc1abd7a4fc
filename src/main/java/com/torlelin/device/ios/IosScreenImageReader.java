/*
 * Streams an iOS device screen from the device's remote agent and keeps the latest composed frame
 * for a listener. The constructor connects an IosScreenClient to the agent given as "host:port"
 * and submits a ScreenImageTask to a shared cached thread pool. That task fills imageRef, the
 * rectangle caches and the size fields declared here, and pushes each frame to the listener. Only
 * one reader per device serial stays registered, because a newer reader stops the task of the
 * older one. close tears down in order: caches and temp files, then the task, then the listener
 * (given a null screen), then the client under the lock.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.cloudagent.api.IosScreenClient;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.ios.screen.ImageReader2;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.utils.NamedThreadFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class IosScreenImageReader implements ImageReader2 {

    DeviceInfo deviceInfo;
    /**
     * Latest composed frame. The image task draws into it or replaces it, and the listener
     * receives this same object.
     */
    AtomicReference<BufferedImage> imageRef = new AtomicReference<BufferedImage>(null);
    static final Logger log = org.apache.log4j.Logger.getLogger(IosScreenImageReader.class);
    /**
     * Shared by all readers, with one long-running task per open reader.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("RemoteTitanCached-"));
    private Future<?> updateTask = null;
    ScreenListener listener;
    private Lock lock;
    private static AtomicLong idCounter = new AtomicLong();
    private ScreenImageTask imageTask = null;
    private long id = -1;
    ImageRateTracker frameLimiter;
    /**
     * Keyed by device serial. Holds the most recently constructed reader for each device.
     */
    private static HashMap<String, IosScreenImageReader> instances = new HashMap<String, IosScreenImageReader>();
    IosScreenClient screenClient;
    /**
     * Rectangle images held in memory by uid, for the rectangles used in the latest frame.
     */
    HashMap<Integer, BufferedImage> imageCache = new HashMap<Integer, BufferedImage>();
    /**
     * Rectangle images spilled to temp PNG files, keyed by uid, with the absolute path as the
     * value. The file is deleted on eviction or on close.
     */
    ConcurrentHashMap<Integer,String> tempFiles = new ConcurrentHashMap<Integer, String>();
    /**
     * Uids drawn in the previous frame. After each frame they are compared with newUids to decide
     * which rectangles move to disk.
     */
    Set<Integer> cachedUids = new HashSet<Integer>();
    Set<Integer> newUids = new HashSet<Integer>();
    /**
     * Size of the current canvas in imageRef. A frame with a different size makes the task
     * allocate a new canvas.
     */
    int imageWidth;
    int imageHeight;

    public IosScreenImageReader(DeviceInfo deviceInfo) {
        lock = new ReentrantLock(false);
        this.deviceInfo = deviceInfo;
        id = idCounter.incrementAndGet();
        this.frameLimiter = new ImageRateTracker(500, deviceInfo);
        // init already submits the new task, so it is running before an older reader for the same
        // serial is stopped below.
        init();
        if (instances.containsKey(deviceInfo.getSerialNumber())) {
            IosScreenImageReader old = instances.remove(deviceInfo.getSerialNumber());
            if (old.imageTask != null) {
                old.imageTask.setStop();
                log.info("Titan " + old.id + " was removed and stopped");
            }
        }
        instances.put(deviceInfo.getSerialNumber(), this);
    }

    @Override
    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    private void init() {
        final Device device = DeviceManager.getInstance().getDeviceBySerial(deviceInfo.getSerialNumber());
        IosDevicesService service = null;
        try {
            DeviceOpenProgress.reportStep(device, "\t3.4.7 Screen Server Started");
            // The remote agent is "host:port"; for example "agenthost:8888" gives host ss[0] and
            // port 8888. A missing or non-numeric port throws and is reported as a failure.
            String[] ss = deviceInfo.getRemoteAgent().split(":");
            int parseInt = Integer.parseInt(ss[1]);
            service = AgentManagementClientFactory.createIosService(ss[0], parseInt, 5000,
                deviceInfo.isAgentSecured());
            screenClient = new IosScreenClient(parseInt, ss[0], deviceInfo.getSerialNumber(), 2,
                    deviceInfo.isAgentSecured());
            DeviceOpenProgress.reportStatus(device, "\t3.4.7 Screen Server Started", "Success");
        } catch (Exception e) {
            DeviceOpenProgress.reportStatus(device, "\t3.4.7 Screen Server Started", "Failure", e);
            log.error("could not connect to device on " + deviceInfo.getRemoteAgent(), e);
            // On failure the service, if one was created, is closed. A RuntimeException is thrown,
            // so construction fails and no task is started.
            if (service != null) {
                AgentManagementClientFactory.closeClient(service);
            }
            throw new RuntimeException("Could not create connection to device screen");
        }
        // The management service is closed once the screen client exists; only the screen client
        // is kept.
        AgentManagementClientFactory.closeClient(service);
        imageTask = new ScreenImageTask(this);
        updateTask = executor.submit(imageTask);
    }

    @Override
    public void close() {
        if (imageCache != null) {
            imageCache.clear();
        }
        // Temp files are deleted before the task is stopped.
        for (String filename : tempFiles.values()) {
            new File(filename).delete();
        }
        if (tempFiles != null) tempFiles.clear();
        log.info("Closing image reader for " + deviceInfo);
        if (imageTask != null) imageTask.setStop();
        if (updateTask != null) {
            updateTask.cancel(false);
        }
        // A null screen tells the listener that no more frames will come.
        if (listener != null) listener.newScreen(null);
        // The lock is held while the screen client is closed.
        lock.lock();
        try {
            if (screenClient != null) {
                screenClient.close();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isRunning() {
        // Turns false once the task is stopped, whether by close, by a newer reader for the same
        // device, or by a read error inside the task.
        return !imageTask.isStopped();
    }

    @Override
    public void setFrameRate(long frameRate) {
        frameLimiter.set(frameRate);
    }

    @Override
    public void setImageQuality(int quality) {
        log.warn("setImageQuality method not implemented");
    }
}
