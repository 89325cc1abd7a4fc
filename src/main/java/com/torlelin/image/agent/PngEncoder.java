package com.torlelin.image.agent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Encodes an image as PNG bytes (through ImageIO).
 */
public class PngEncoder {
    private final BufferedImage image;

    public PngEncoder(BufferedImage image) {
        this.image = image;
    }

    public byte[] pngEncode() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false instead of throwing when no writer fits the image. This
        // turns that into an exception rather than returning empty bytes.
        if (!ImageIO.write(image, "png", out)) {
            throw new IOException("No PNG writer");
        }
        return out.toByteArray();
    }
}
