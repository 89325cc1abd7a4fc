/*
 * Mutable value holder describing one screen update: its image parameters, draw instructions,
 * current-app details and a free-form string map. Every accessor stores or returns the reference
 * as given, with no copying or checks, and shallowClone duplicates the object field by field.
 */
package com.torlelin.device.android;

import com.torlelin.logging.LambdaLogger;

import java.util.HashMap;

public class ScreenDraw implements Cloneable {
    private boolean reset = false;
    private int segmentCount = 0;
    /**
     * Null until set; getInstractions returns this same array, so changes made through it affect
     * this object.
     */
    private DrawInstraction[] instractions;
    /**
     * The numeric settings start at -1, except rate, which starts at 1.
     */
    private int width = -1;
    private int height = -1;
    private int quality = -1;
    private int index = -1;
    private int orientation = -1;
    private int rate = 1;
    private String currentApp = null;
    /**
     * Starts as an empty map; setData swaps the reference, and a shallow clone shares the same map
     * with its source.
     */
    private HashMap<String, String> data = new HashMap<String, String>();
    protected String restrictActivity = null;
    protected String restrictAction = null;
    private DrawInstraction resetInstraction;

    /**
     * True by default; changed only through setScreenShot.
     */
    protected boolean bearsScreenShot = true;

    public boolean doesBearsScreenShot() {
        return bearsScreenShot;
    }

    public void setScreenShot(boolean b) {
        bearsScreenShot = b;
    }

    public String getRestrictActivity() {
        return restrictActivity;
    }

    public void setRestrictActivity(String restrictActivity) {
        this.restrictActivity = restrictActivity;
    }

    public String getRestrictAction() {
        return restrictAction;
    }

    public void setRestrictAction(String restrictAction) {
        this.restrictAction = restrictAction;
    }

    public HashMap<String, String> getData() {
        return data;
    }

    public void setData(HashMap<String, String> data) {
        this.data = data;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getWidth() {
        return width;
    }

    /**
     * True exactly when a reset instruction has been set, whatever the reset flag holds.
     */
    public boolean isResetIOS() {
        return resetInstraction != null;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public int getSegmentCount() {
        return segmentCount;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public DrawInstraction[] getInstractions() {
        return instractions;
    }

    public void setInstractions(DrawInstraction[] instractions) {
        this.instractions = instractions;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public DrawInstraction getResetInstraction() {
        return resetInstraction;
    }

    public void setResetInstraction(DrawInstraction resetInstraction) {
        this.resetInstraction = resetInstraction;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public String getCurrentApp() {
        return currentApp;
    }

    public void setCurrentApp(String currentApp) {
        this.currentApp = currentApp;
    }

    /**
     * Object.clone copies each field's value, so the clone shares the instruction array, the reset
     * instruction and the data map with this object. If cloning throws, the error is logged as
     * fatal and null is returned.
     */
    public ScreenDraw shallowClone() {
        try {
            return (ScreenDraw) super.clone();
        } catch (CloneNotSupportedException e) {
            LambdaLogger.getLogger(ScreenDraw.class).fatal("Failed to clone an instance of class ScreenDraw", e);
            return null;
        }
    }

    private String activity;

    public String getActivity() {
        return activity;
    }
}
