/*
 * Contract for a surface that shows a device screen. It receives selection events, highlights
 * regions with an alpha value and measures distances between points. It converts points between
 * screen and device coordinates, reports orientation, lock and connection state, and supplies the
 * current screen image.
 */
package com.torlelin.device;

import com.torlelin.image.locator.SelectionListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public interface ScreenSurface extends SelectionListener {
   void setRegion(Rectangle rect);

   void setRegionAlpha(Rectangle rect, int alpha);

   double measureDistance(Point start, Point end, boolean straightLine, boolean intermediate);

   Point toDevicePoint(Point screenPoint);

   Point toScreenPoint(Point devicePoint);

   boolean isLandscape();

   boolean isLocked();

   boolean isConnected();

   BufferedImage getScreenImage();
}
