/*
 * Keeps the state for mapping coordinates between a web element and the device screen.
 * setWebElement picks a DeviceWebView variant for the device, setViewport builds a
 * ViewportTransform and attaches it to that view, and setMask and setScale adjust the mapping. The
 * to* methods then pass everything to CoordinateTransforms. Calls must follow that order, because
 * deviceWebView and transform start null and are read by the later methods.
 */
package com.torlelin.device;

import java.awt.Rectangle;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class WebElementMapper {

  private DeviceWebView deviceWebView = null;
  private ViewportTransform transform = null;
  private AbstractDevice device;
  private double scaleX;
  private double scaleY;

  public WebElementMapper(AbstractDevice device){
    this.device = device;
    // Both factors start at 1.0, so there is no extra scaling until setScale is called.
    this.scaleX = 1.0;
    this.scaleY = 1.0;
  }

  public void setWebElement(WebElement webElement){
    boolean isIOS = device.getDeviceType().equals(DeviceType.IOS) || device.getDeviceType().equals(DeviceType.IOS_APP);
    if(!isIOS) {
      deviceWebView = new DeviceWebView(device,webElement);
    }else {
      // On iOS, a Chrome device gets NativeWebViewElement and other devices get IosWebViewElement;
      // non-iOS devices use a plain DeviceWebView.
      deviceWebView = device.isChrome() ? new NativeWebViewElement(device,webElement) : new IosWebViewElement(device,webElement);
    }
  }

  public void setViewport(int x, int y, int width, int height, boolean is_vertical,int rotation,double scale){
    // Each call replaces the transform, so a mask set earlier is dropped and must be set again.
    transform = new ViewportTransform(x,y,width,height,is_vertical,rotation, scale);
      deviceWebView.setTransform(transform);
  }

  public void setMask(Rectangle rec){
    transform.setMask(rec);
  }

  public void setScale(double x, double y){
    scaleX = x;
    scaleY = y;
  }

  public Point toDevicePoint(Integer x, Integer y){
      return CoordinateTransforms.transformPoint(deviceWebView,transform,scaleX,scaleY,new Point(x,y));
  }

  public Dimension toDeviceDimension(Integer width, Integer height){
      return CoordinateTransforms.transformDimension(deviceWebView,transform,scaleX,scaleY,new Dimension(width,height));
  }

  public Rectangle toDeviceRectangle(Rectangle rect){
      return CoordinateTransforms.transformRectangle(deviceWebView,transform,scaleX,scaleY,rect);
  }

  public Rectangle toRelativeRectangle(Rectangle rect){
      return CoordinateTransforms.toRelativeRectangle(deviceWebView,rect);
  }

  public WebElement getWebViewElement(){
    return deviceWebView.getWebViewElement();
  }

}
