/*
 * A web view element whose offset point is the top-left corner of its ChromeWebElement rectangle;
 * the gesture argument is ignored.
 */
package com.torlelin.device;

import java.awt.Rectangle;

import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class NativeWebViewElement extends DeviceWebView {
   public NativeWebViewElement(Device device, WebElement webViewElement) {
      super(device, webViewElement);
   }

   @Override
   public Point getOffsetPoint(GestureElement offset) {
      // The stored element must be a ChromeWebElement, or the cast throws ClassCastException.
      Rectangle rect = ((ChromeWebElement)this.webViewElement).getRectangle();
      return new Point(rect.x, rect.y);
   }
}
