package com.torlelin.device.ios;

import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfo;
import com.torlelin.image.agent.iphone.iosbridge.IosDevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.jna.ptr.PointerByReference;
import org.apache.commons.io.FileUtils;

/**
 * UIAutomation on a USB device of iOS 8 or earlier: the native library runs instruments with the
 * HID support script, whose output reaches the output listener; commands go over the usbmux socket.
 */
public class LocalUiAutomation extends IosUiAutomation {

    private ExperideviceLibrary$experi_instruments_t instruments;
    /**
     * Held in a field so the native side keeps a live callback; null message text is passed on as
     * null.
     */
    private final ExperideviceLibrary$on_instruments_message messageCallback =
            (type, message) -> outputListener.onMessage(type, message == null ? null : message.getString(0));

    LocalUiAutomation(DeviceInfo deviceInfo, IosDevice usbmuxClient, boolean fullInit, DeviceGenericInfo generic) {
        super(deviceInfo, usbmuxClient);
        version = generic.getVersion();
        init(fullInit);
    }

    private void init(boolean fullInit) {
        try {
            // A script file under bin/native takes precedence over the bundled resource.
            File jsFile = new File("bin/native/hidsupport2.js");
            String script = injectDeviceProperties(jsFile.exists() ? FileUtils.readFileToString(jsFile, StandardCharsets.UTF_8)
                    : readResource("/com/torlelin/device/ios/hidsupport2.js"));
            // run_instruments takes the script as a file path, so the text is written to a
            // temporary file first.
            File scriptFile = File.createTempFile("hidsupport", ".js");
            FileUtils.writeStringToFile(scriptFile, script, StandardCharsets.UTF_8);
            PointerByReference handle = new PointerByReference();
            // A session separate from IosDeviceManager's, owned and cleaned by this object.
            int result = ExperideviceLibrary.create_instruments(deviceId, 0, messageCallback, handle);
            if (result != ExperideviceLibrary.EXPERIDEVICE_SUCCESS) {
                throw new IllegalStateException("Could not open instruments on " + deviceId + ": error " + result);
            }
            instruments = new ExperideviceLibrary$experi_instruments_t(handle.getValue());
            ExperideviceLibrary.run_instruments(instruments, springboardBundle, "", scriptFile.getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException("Could not read JS content.", e);
        }
        // The socket opens only after instruments was started with the script.
        openConnection();
        startSession(fullInit, true);
    }

    @Override
    public String getFrontMostApp() {
        // The foreground app comes from the shared manager's notifications, not from this object's
        // session callback.
        return IosDeviceManager.forDevice(deviceId).getFrontMostApp();
    }

    @Override
    public void resetDevice() {
        // Does nothing once closed.
        if (instruments != null) {
            ExperideviceLibrary.send_home(instruments);
        }
    }

    @Override
    public void close() {
        // Write lock, so no other holder of stateLock sees the session half torn down.
        stateLock.writeLock().lock();
        try {
            setAlive(false);
            closed = true;
            outputListener.setClosed(true);
            if (instruments != null) {
                ExperideviceLibrary.clean_instruments(instruments);
                instruments = null;
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    _log.info("Could not close the UIAutomation socket of " + deviceId);
                }
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    @Override
    protected void reconnect(boolean fullInit) {
        stateLock.writeLock().lock();
        try {
            // close() takes the same write lock again, so the lock must be reentrant for this
            // thread.
            close();
            // A fresh listener is needed, since close() marked the old one closed.
            outputListener = new InstrumentsOutputListener(this);
            closed = false;
            init(fullInit);
        } finally {
            stateLock.writeLock().unlock();
        }
    }
}
