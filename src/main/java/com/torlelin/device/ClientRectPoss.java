/*
 * Holds a client rectangle's edges and sizes; toString writes two zeros, then left, top, width and
 * height separated by semicolons, and leaves out right and bottom.
 */
package com.torlelin.device;

public class ClientRectPoss {
    int left;
    int right;
    int top;
    int height;
    int bottom;
    int width;


    public ClientRectPoss(int left, int right, int top, int height, int bottom, int width) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.height = height;
        this.bottom = bottom;
        this.width = width;
    }


    @Override
    public String toString() {
        // 0;0;128;279;269;140;
        return "0;0;" + left + ";" + top + ";" + width + ";" + height + ";";
    }
}
