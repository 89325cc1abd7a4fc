/*
 * Detects an image's format from its content through ImageIO and classifies file names by
 * extension. getExtension feeds both name checks.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;

import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.io.FilenameUtils;

public class ImageFormatUtils {


    /**
     * Wraps the given object, for example a File or InputStream, in an ImageInputStream and
     * returns the format name of the first reader that recognizes it. Returns null when no stream
     * can be created or no reader matches. The stream opened here is closed on every path, and a
     * failure to close it is ignored.
     */
    public static String getImageFormat(Object stream) {
        ImageInputStream iis = null;
        try {
            iis = ImageIO.createImageInputStream(stream);
            if (iis == null) {
                return null;
            }
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader imageReader = readers.next();
            return imageReader.getFormatName();
        } catch (IOException ioe) {
            // Only the IOException's cause is wrapped, and that cause can be null.
            throw new InternalException(ioe.getCause(), "failed to get image-format for simulate capture", "");
        } finally {
            if (iis != null) {
                try {
                    iis.close();
                } catch (IOException ioe) {
                }
            }
        }
    }


    /**
     * Returns the text after the extension dot, or the whole name when there is none, so a bare
     * "png" also counts as a png extension below. Example: "shot.JPG" gives "JPG".
     */
    private static String getExtension(final String fileName) {
        int ordinalIndexOf = FilenameUtils.indexOfExtension(fileName);
        if (ordinalIndexOf != -1) {
            return fileName.substring(ordinalIndexOf + 1);
        } else {
            return fileName;
        }
    }


    /**
     * The comparison ignores case, so "a.PNG" and "a.Jpeg" both pass.
     */
    public static boolean isImageFile(final String fileName) {
        String extension = getExtension(fileName);
        return "png".equalsIgnoreCase(extension) || "bmp".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension) || "jpg".equalsIgnoreCase(extension);

    }


    /**
     * Uses the same check as isImageFile without bmp, so "a.bmp" passes isImageFile but not this
     * method.
     */
    public static boolean isSupportedWebImage(final String fileName) {
        String extension = getExtension(fileName);
        return "png".equalsIgnoreCase(extension) || "jpeg".equalsIgnoreCase(extension) || "jpg".equalsIgnoreCase(extension);

    }

}
