package com.torlelin.device.ios;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ios.devicelib.DeviceServicesServer;
import stubs.ios.usbmuxd.UsbmuxdServer;

/**
 * A USB iOS device as the native device library sees it: the library's stand-in
 * (stubs/native/experidevice.c) built with gcc into a temp folder and found through
 * jna.library.path, the usbmuxd stand-in (its address in USBMUXD_SOCKET_ADDRESS) and the device's
 * services stand-in behind device port 62079. Start it before the first call into the library.
 */
public class NativeDeviceLibraryFixture {
    /**
     * The native library reads the process environment, which Java cannot change, so setenv goes
     * through libc via JNA.
     */
    interface LibC extends Library {
        int setenv(String name, String value, int overwrite);
    }

    final UsbmuxdServer usbmuxd;
    final DeviceServicesServer device;
    /** The phone as usbmuxd lists it: more device ports can be put in its services. */
    public final UsbmuxdServer.Device phone;
    /** The usbmuxd stand-in's port, which the program's own usbmux client (MuxEndpoint) may use too. */
    public final int usbmuxdPort;

    public NativeDeviceLibraryFixture(File dir, String serial) throws Exception {
        // The source path is relative, so the tests must run from the project root. The library is
        // built into the temp folder, linked with pthread.
        Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", new File(dir, "libexperidevice.so").getPath(),
                "stubs/native/experidevice.c", "-lpthread").inheritIO().start();
        // A build that hangs or fails stops the fixture here, rather than surfacing later as a
        // library that cannot be loaded.
        if (!gcc.waitFor(60, TimeUnit.SECONDS) || gcc.exitValue() != 0) {
            throw new IllegalStateException("gcc could not build the device library stand-in");
        }
        // Must be set before JNA first loads the device library, so that it is found in the temp
        // folder.
        System.setProperty("jna.library.path", dir.getPath());
        device = new DeviceServicesServer(0, 375, 667);
        int services = device.start();
        usbmuxd = new UsbmuxdServer(0);
        usbmuxdPort = usbmuxd.start();
        // overwrite=1 replaces any value already in the environment. This must happen before the
        // library first connects to usbmuxd.
        Native.load("c", LibC.class).setenv("USBMUXD_SOCKET_ADDRESS", "127.0.0.1:" + usbmuxdPort, 1);
        phone = usbmuxd.attach(serial, Map.of(62079, services));
    }

    /** An ipa holding only its Info.plist. */
    public static File ipa(File dir, String bundleId, String executable) throws Exception {
        File ipa = new File(dir, executable + ".ipa");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ipa))) {
            zip.putNextEntry(new ZipEntry("Payload/" + executable + ".app/Info.plist"));
            zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                    + "<key>CFBundleIdentifier</key><string>" + bundleId + "</string>"
                    + "<key>CFBundleExecutable</key><string>" + executable + "</string>"
                    + "<key>CFBundleName</key><string>" + executable + "</string>"
                    + "<key>CFBundleShortVersionString</key><string>1.0</string></dict></plist>").getBytes(StandardCharsets.UTF_8));
        }
        return ipa;
    }

    public void stop() throws Exception {
        // usbmuxd stops before the services, so no new connection is relayed to a stopped service.
        usbmuxd.stop();
        device.stop();
    }
}
