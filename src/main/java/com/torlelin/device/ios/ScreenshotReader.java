/*
 * Streams screenshots from one iOS device on a background task and hands each image to a listener.
 * create keeps one reader per device serial, stopping any earlier one. init sets up development
 * mode, opens a native screenshot handle and starts a ScreenshotTask on a shared thread pool. That
 * task calls captureScreenshot or the agent reader in a loop. The lock serializes native captures
 * against close, which releases the handle.
 */
package com.torlelin.device.ios;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.ios.screen.ImageReader2;
import com.torlelin.device.ios.screen.ScreenListener;
import com.torlelin.utils.NamedThreadFactory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.io.ByteArrayInputStream;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class ScreenshotReader implements ImageReader2 {

    String deviceSerial;

    /**
     * Written by ScreenshotTask after each capture and holds the newest frame.
     */
    AtomicReference<BufferedImage> latestImage = new AtomicReference<BufferedImage>(null);

    final static Logger _log = com.torlelin.logging.Log4jConfigurator.getLogger(ScreenshotReader.class);

    /**
     * Shared by all readers, and the cached pool creates threads as tasks are submitted.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory("Titan-"));

    private Future<?> task = null;

    ScreenListener screenListener;

    ExperideviceLibrary$experi_screenshotr_t screenshotHandle = null;

    /**
     * Held around every native call that uses screenshotHandle, so close cannot free it while a
     * capture is running.
     */
    private Lock lock = new ReentrantLock(false);

    /**
     * Counts consecutive failures; ScreenshotTask resets it after each good frame and uses it to
     * allow only one reconnect.
     */
    int failureCount = 0;

    private ScreenshotTask screenshotTask = null;

    private static AtomicLong idCounter = new AtomicLong(0);

    /**
     * Unique per instance through idCounter and used only in log messages.
     */
    private long id = -1;

    ImageRateTracker channel;

    /**
     * Maps each device serial to its live reader; access goes through instancesLock.
     */
    private static HashMap<String, ScreenshotReader> instances = new HashMap<>();

    /**
     * Set to -1, the task uses the agent reader in captureImage; otherwise it uses
     * captureScreenshot with this quality.
     */
    int quality = -1;

    /**
     * Stays null unless the device is an ExtendedDeviceController.
     */
    Double scale = null;

    private ScreenshotReader(String deviceSerial, int quality) {
        this.deviceSerial = deviceSerial;
        this.quality = quality;
        id = idCounter.incrementAndGet();
        channel = new ImageRateTracker(500, deviceSerial);
        // init starts the capture task, so the task may run before the device lookup below has set
        // scale.
        init();
        Device device = DeviceManager.getInstance().getDeviceBySerial(deviceSerial);
        if (device instanceof ExtendedDeviceController) {
            scale = IosVersions.versionNumber(((ExtendedDeviceController) device).getVersion());
        }
    }

    // One reader per device: a previous reader for the same device is stopped and replaced.
    public static ScreenshotReader create(String deviceSerial, int quality) {

        // The whole check, stop and insert runs under one lock, so two concurrent calls for one
        // serial cannot both keep a reader.
        instancesLock.lock();
        try {
            if (instances.containsKey(deviceSerial)) {
                ScreenshotReader oldReader = instances.remove(deviceSerial);
                // Only the flag is set; the old task's loop then exits and runs close on its own
                // reader.
                oldReader.screenshotTask.setStop();
                _log.info("Titan " + oldReader.id + " was removed and stopped");
            }

            ScreenshotReader result = new ScreenshotReader(deviceSerial, quality);
            instances.put(deviceSerial, result);
            return result;
        } finally {
            instancesLock.unlock();
        }

    }

    @Override
    public void setListener(ScreenListener screenListener) {
        this.screenListener = screenListener;
    }

    /**
     * Any failure throws before a task is submitted. ScreenshotTask calls this again to reconnect
     * after a first failure.
     */
    final void init() {
        if (!IosVersions.setupDevelopmentMode(deviceSerial)) {
            throw new IllegalStateException("Could not setup development mode on device " + deviceSerial);
        }

        PointerByReference ref = new PointerByReference();
        // A nonzero return is a native error code, and the message includes it.
        int ret = ExperideviceLibrary.create_experishotr(deviceSerial, ref);
        if (ret != 0) {
            throw new RuntimeException("Could not create connection to device screen, error code: " + ret);
        }
        screenshotHandle = new ExperideviceLibrary$experi_screenshotr_t(ref.getValue());

        screenshotTask = new ScreenshotTask(this);

        // The Future is kept so close can cancel it.
        task = executor.submit(screenshotTask);

    }

    /**
     * Can be called more than once: both the task and outside callers reach it, and the null check
     * on the handle keeps the native cleanup to one run.
     */
    @Override
    public void close() {

        _log.info("Closing image reader for " + deviceSerial);
        if (screenshotTask != null) {
            screenshotTask.setStop();
            _log.info("Titan " + id + " set to stop");
        }
        // cancel(false) does not interrupt a capture in progress; the stop flag is what ends the
        // loop.
        if (task != null) {
            task.cancel(false);
        }
        // Pushing null tells the listener there is no current screen.
        if (screenListener != null) {
            screenListener.newScreen(null);
        }
        // Waits for any capture holding the lock before freeing the native handle.
        lock.lock();
        try {
            if (screenshotHandle != null) {
                ExperideviceLibrary.clean_experishotr(screenshotHandle);
                screenshotHandle = null;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isRunning() {
        return !screenshotTask.isStopped();
    }

    @Override
    public void setFrameRate(long timeout) {
        channel.set(timeout);
    }

    @Override
    public void setImageQuality(int quality) {
        _log.warn("setImageQuality method not implemented");
    }

    /**
     * SneakyThrows lets the IOException from ImageIO.read escape without being declared.
     */
    @SneakyThrows
    final BufferedImage captureScreenshot(int quality) {

        PointerByReference ref = new PointerByReference();
        LongBuffer native_size = LongBuffer.allocate(1);

        int ret = -1;

        long start = System.currentTimeMillis();

        lock.lock();
        try {
            // If close has already cleared the handle, ret stays -1 and the call fails below with
            // that code.
            if (screenshotHandle != null) {
                ret = ExperideviceLibrary.get_one_compressed_screen(screenshotHandle, ref, native_size, quality);
            }
        } finally {
            lock.unlock();
        }
        long end = System.currentTimeMillis();
        // Only the native call, including any wait for the lock, is timed; for example 2500 ms
        // logs a warning and 2000 ms does not.
        if (end - start > 2000) {
            _log.warn("taking screenshot from device " + deviceSerial + " took " + (end - start) + " milliseconds");
        }
        Pointer p = null;
        byte[] data;
        try {
            // The throw happens inside try, so the finally block still runs experifree.
            if (ret != 0) {
                _log.error("Screenshot for " + deviceSerial + " returned error code : " + ret);
                throw new RuntimeException("Could not acquire image from device, error code: " + ret);
            }
            p = ref.getValue();
            // The native byte count is narrowed to int before the copy out of native memory.
            data = p.getByteArray(0, new Long(native_size.get()).intValue());
        } finally {
            ExperideviceLibrary.experifree(p);
        }
        // ImageIO.read returns null when no installed reader recognizes the bytes.
        return ImageIO.read(new ByteArrayInputStream(data));

    }

    /**
     * Redraws the image into a premultiplied ARGB buffer of the same size.
     */
    public static final BufferedImage convertImage(BufferedImage image) {
        try {
            BufferedImage source = image;
            // The input is replaced before filter runs: if filter throws, the new and possibly
            // unfilled buffer is returned, while an earlier failure such as a null input returns
            // the input itself.
            image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
            ColorConvertOp op = new ColorConvertOp(null);
            op.filter(source, image);
        } catch (Exception e) {
            _log.warn("Exception " + e + " converting image");

        }
        return image;
    }

    /**
     * Static and shared by all devices, so create calls are serialized across every serial.
     */
    private static Lock instancesLock = new ReentrantLock();

}
