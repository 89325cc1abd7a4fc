/*
 * Grabs one screenshot from an iOS device through the native Experidevice library and turns the
 * returned bytes into a BufferedImage. The decoder depends on the iOS version. When the caller
 * passes no version, it is looked up from the device registry by udid.
 */
package com.torlelin.image.agent;

import com.torlelin.device.ios.ExperideviceLibrary;
import com.torlelin.device.ios.ExperideviceLibrary$experi_screenshotr_t;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.ios.IosVersions;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.LongBuffer;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Takes a screenshot from device
 *
 */
public final class IosScreenshotReader {

    /**
     * The result may be null: a decoding IOException is logged, and ImageIO.read returns null for
     * data it has no reader for. A nonzero native error code throws InternalException before any
     * bytes are read.
     */
    public static BufferedImage readScreenshot(ExperideviceLibrary$experi_screenshotr_t client, Double iosVersion, String udid) {

        PointerByReference imgData = new PointerByReference();
        // One-slot buffer that the native call fills with the image size in bytes.
        LongBuffer imgSize = LongBuffer.allocate(1);
        int ansError = ExperideviceLibrary.get_one_screen(client, imgData, imgSize);
        if (ansError != 0) {
            throw new InternalException(null, "Could not acquire image from device, error code: " + ansError, InternalException.DEVICE_INTERACTION);
        }

        Pointer imgDataWrapped = imgData.getValue();
        // Copies the native bytes into a Java array before decoding; the long size is narrowed to
        // int.
        byte[] inputImage = imgDataWrapped.getByteArray(0, new Long(imgSize.get()).intValue());

        BufferedImage image = null;


        if (iosVersion == null) {
            Device device = DeviceManager.getInstance().getDeviceBySerial(udid);
            // Only ExtendedDeviceController gives a version. For other devices, or a udid the
            // manager does not know, the version stays null and the older ICO-style decoder below
            // is used.
            if (device instanceof ExtendedDeviceController) {
                iosVersion = IosVersions.versionNumber(((ExtendedDeviceController) device).getVersion());
            }
        }
        // From iOS 9 on the screenshot is decoded with ImageIO; the native buffer is freed afterwards
        if (iosVersion != null && iosVersion >= 9.0) {
            try {
                image = decodeImage(inputImage);
            } catch (IOException e) {
                Logger.getLogger(IosScreenshotReader.class).error("Could not read image from ios9 device", e);
            }
        } else {
            IcoImageReader fmt = new IcoImageReader(inputImage);
            image = fmt.toBufferedImage();
        }

        ExperideviceLibrary.experifree(imgDataWrapped);
        return image;
    }

    private static BufferedImage decodeImage(byte[] imgSrcData) throws IOException {
        final InputStream inputStream = new ByteArrayInputStream(imgSrcData);
        return ImageIO.read(inputStream);
    }



}
