/*
 * One timed touch point in the iOS gesture JSON, which Gson writes with the fields x, y, offset
 * and type. The constructor rejects negative coordinates and negative time, so every step holds
 * values of zero or more. The factory methods only fix the touch type.
 */
package com.torlelin.image.agent.commands.multitouch.ios;

import com.google.gson.annotations.SerializedName;

public class TouchStep {

    private int x;
    private int y;

    /**
     * Seconds since the path started, taken from TouchPath's clock, and written as "offset".
     */
    @SerializedName("offset")
    private double timeOffset;

    @SerializedName("type")
    private TouchType touchType;

    public TouchStep(int x, int y, double timeOffset, TouchType touchType) {

        if (x < 0 || y < 0 || timeOffset < 0) {
            throw new IllegalArgumentException("Touch event can't be done on negative coordinate or in negative time. " +
                    "x=" + x + ", y=" + y + ", time offset=" + timeOffset);
        }

        this.x = x;
        this.y = y;
        this.timeOffset = timeOffset;
        this.touchType = touchType;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public double getTimeOffset() {
        return timeOffset;
    }

    public TouchType getTouchType() {
        return touchType;
    }

    public static TouchStep createTouchDown(int x, int y, double offset) {
        return new TouchStep(x, y, offset, TouchType.TOUCH_DOWN);
    }

    public static TouchStep createTouchMove(int x, int y, double offset) {
        return new TouchStep(x, y, offset, TouchType.TOUCH_MOVE);
    }

    public static TouchStep createTouchUp(int x, int y, double offset) {
        return new TouchStep(x, y, offset, TouchType.TOUCH_UP);
    }

    /**
     * Touch types, serialized by their ordinal values.
     */
    public enum TouchType {
        /**
         * Each constant is written as the string "0", "1" or "2" instead of its name, because Gson
         * uses the SerializedName value for enum constants.
         */
        @SerializedName("0")
        TOUCH_DOWN,
        @SerializedName("1")
        TOUCH_MOVE,
        @SerializedName("2")
        TOUCH_UP
    }

}
