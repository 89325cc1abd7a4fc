/*
 * Loads images from disk converted to a requested pixel type, and tells whether an element kind is
 * one of the two zone kinds. A read failure is logged and rethrown unchecked, so callers never see
 * a checked exception.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.logging.Log4jConfigurator;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageLoader {

    public static boolean isZoneType(
            com.torlelin.imagestudio.command.ElementKind type) {
        return type == com.torlelin.imagestudio.command.ElementKind.zone
                || type == com.torlelin.imagestudio.command.ElementKind.zone_no_ocr;
    }

    public static BufferedImage loadImage(File baseDir, String fileName,
                                          int type) {
        try {
            BufferedImage res = ImageIO.read(new File(baseDir, fileName));
            // The image comes back unchanged when ImageIO found no reader for the file (null),
            // when a negative type asks to keep the stored type, or when the types already match.
            if (res == null || type < 0 || res.getType() == type) {
                return res;
            } else {
                BufferedImage res2 = new BufferedImage(res.getWidth(),
                        res.getHeight(), type);
                Graphics2D g = res2.createGraphics();
                g.drawImage(res, 0, 0, null);
                g.dispose();
                return res2;
            }
        } catch (IOException e) {
            Log4jConfigurator.getLogger(ImageLoader.class).warn(
                    "Failed to load " + fileName);
            throw new RuntimeException(fileName, e);
        }
    }
}
