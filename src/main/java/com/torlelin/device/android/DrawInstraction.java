package com.torlelin.device.android;

import java.awt.image.BufferedImage;

/**
 * One slice of a screen frame: where it goes, how many image bytes follow the frame header for it
 * (none when same is set: the slice didn't change) and, once read, those bytes.
 */
public class DrawInstraction {
    private int x;
    private int y;
    private int width;
    private int height;
    private int size;
    private int offset_in_bytes;
    private boolean same;
    /**
     * transient keeps data and image out of the serialized form; both are set separately, after
     * the header is read.
     */
    private transient byte[] data;
    private transient BufferedImage image;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getSize() {
        return size;
    }

    public int getOffset_in_bytes() {
        return offset_in_bytes;
    }

    public boolean isSame() {
        return same;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }
}
