package com.torlelin.device.ios.xcautomation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * State shared by the UIAutomation (instruments) connections: the device, whether the connection
 * is alive, the saved image quality; commands go through executeCommand.
 */
public abstract class IosAutomationBase implements IosDevice {
    public static final Logger _log = Logger.getLogger(IosAutomationBase.class);

    public final String deviceId;
    protected final String deviceModel;
    /**
     * Fair, so frequent isAlive reads cannot keep setAlive waiting.
     */
    protected ReadWriteLock stateLock = new ReentrantReadWriteLock(true);
    /**
     * -1 means no quality has been saved yet.
     */
    protected int savedQuality = -1;
    /**
     * Read and written only under stateLock, through isAlive and setAlive.
     */
    private boolean alive = false;

    protected IosAutomationBase(String deviceId, String deviceModel) {
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
    }

    protected abstract String executeCommand(String command, long timeout);

    @Override
    public double getScale() {
        // The scale depends only on the model given at construction.
        return getScaleForDevice(deviceModel);
    }

    @Override
    public boolean isAlive() {
        stateLock.readLock().lock();
        try {
            return alive;
        } finally {
            stateLock.readLock().unlock();
        }
    }

    public void setAlive(boolean alive) {
        stateLock.writeLock().lock();
        try {
            this.alive = alive;
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    protected void setSavedQuality(int savedQuality) {
        this.savedQuality = savedQuality;
    }

    /** A text resource on the class path, such as the instruments script. */
    protected String readResource(String path) throws IOException {
        // A path without a leading "/" is resolved against this class's package.
        try (InputStream in = IosAutomationBase.class.getResourceAsStream(path)) {
            // getResourceAsStream gives null for a missing resource; that becomes an IOException.
            if (in == null) {
                throw new IOException("Missing resource " + path);
            }
            // The resource is read as UTF-8.
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }
}
