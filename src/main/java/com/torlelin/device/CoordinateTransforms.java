/*
 * Converts coordinates between page space inside a web view and device screen space. Page points
 * are offset by an optional viewport mask, scaled by the web view's scale, shifted by the web
 * view's origin and then multiplied by extra x and y factors. toRelativeRectangle goes the other
 * way, relative to the web view origin.
 */
package com.torlelin.device;

import java.awt.Rectangle;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

public class CoordinateTransforms {

    public static Point transformPoint(DeviceWebView webView, ViewportTransform transform, double scaleX, double scaleY, Point point){
       int maskTopLeftX = transform.mask != null ? transform.mask.x : 0; // offset by the mask, if set
       int maskTopLeftY = transform.mask != null ? transform.mask.y : 0; // offset by the mask, if set
        // Example: a web view at (100,200) with scale 2, a mask at (10,5), both factors 1 and the
        // point (30,40) give x = 100+40*2 = 180 and y = 200+45*2 = 290. The cast truncates
        // fractions.
        int x = (int)((webView.getX() + (point.x + maskTopLeftX) * webView.scale) * scaleX);
        int y = (int)((webView.getY() + (point.y + maskTopLeftY) * webView.scale) * scaleY);

        return new Point(x,y);
    }

    public static Dimension transformDimension(DeviceWebView webView, ViewportTransform transform, double scaleX, double scaleY, Dimension dimension) {
       // When a mask is set, its size replaces the given dimension entirely.
       int width = transform.mask != null ? transform.mask.width : dimension.width;
       int height = transform.mask != null ? transform.mask.height : dimension.height;
       int x = (int)(width * webView.scale * scaleX);
       int y = (int)(height * webView.scale * scaleY);
       return new Dimension(x,y);
    }

    public static Rectangle transformRectangle(DeviceWebView webView, ViewportTransform transform, double scaleX, double scaleY, Rectangle rectangle){
        // The location and size are transformed separately, so a set mask also replaces the
        // rectangle's own size.
        Point location = transformPoint(webView,transform,scaleX,scaleY,new Point(rectangle.x,rectangle.y));
        Dimension size = transformDimension(webView,transform,scaleX,scaleY,new Dimension(rectangle.width,rectangle.height));
        return new Rectangle(location.x,location.y,size.width,size.height);
    }

    public static Rectangle toRelativeRectangle(DeviceWebView webView, Rectangle rect){
        // Ignores the mask and the extra factors. The variable top holds the x offset and left
        // holds the y offset; they are passed to the Rectangle in x, y order.
        int top = (int)((rect.x - webView.getX()) * webView.scale);
        int left = (int)((rect.y - webView.getY()) * webView.scale);
        int width = (int)(rect.width * webView.scale);
        int height = (int)(rect.height * webView.scale);
        return new Rectangle(top,left,width,height);
    }
}
