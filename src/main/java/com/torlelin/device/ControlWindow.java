/*
 * Declares the window that shows and drives a device screen, adding window operations to Recorder.
 * They cover visibility, size and position, status text, taps and distance measurement on the
 * screen surface. They also bind the window to a Device and to native window and screen objects.
 */
package com.torlelin.device;

import com.torlelin.recorder.Recorder;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

public interface ControlWindow extends Recorder {
    ScreenSurface getSurface();
    boolean isVisible();
    Dimension getSize();

    Point getLocationOnScreen();

    void setStatusMessage(String s);
    void toFront();

    void setBounds(Rectangle rectangle);

    double measureDistance(Point firstPoint, Point lastPoint,
                           boolean showCoordinates, boolean isVertical);

    void tapAt(Point tappedLoc, int holdDuration, int count);

    void dispose();

    JComponent getComponent();

    void setAlwaysOnTop(boolean value);

    Object getNativeWindow();

    Object getHandle();

    void setLocationByPlatform(boolean _isSet);

    void bindDevice(Device device);

    void setVisible(boolean b);

    void bindObjects(Object windowStrip, Object screen);

    void setWindowEnabled(boolean b);

    String getTitle();
}
