/*
 * Locates and measures a web view inside an iOS native element tree. getOffsetPoint turns a
 * gesture's web coordinates into screen coordinates by scaling them and adding them to the
 * element's location. getWebViewSize submits a WebViewSizeTask to the shared TaskExecutor and
 * waits for the result; that task calls resolveElementSize. resolveElementSize prefers the size of
 * the nearest UIWebView or WKWebView in the element's dump, then tries a parent-web-view locator
 * search, and otherwise uses the element's own size.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.appiphone.uinative.NativeElement;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class IosWebViewElement extends DeviceWebView {
   private static Logger _log = Logger.getLogger(IosWebViewElement.class);

   public IosWebViewElement(Device device, WebElement webElement) {
      super(device, webElement);
   }

   /**
    * Each axis is offset only when the gesture coordinate is positive; otherwise the element's own
    * x or y is used. y first has the gesture's top offset removed. Example: location (10, 100),
    * gesture (20, 50), top offset 10 and scale 2 give (50, 180).
    */
   @Override
   public Point getOffsetPoint(GestureElement gestureElement) {
      // When the gesture asks for clearing, the web view element must be a NativeElement, or the
      // cast throws.
      if (gestureElement.shouldClearLocation()) {
         ((NativeElement)this.webViewElement).clearLocation();
      }
      Point location = this.webViewElement.getLocation();
      int offsetPointX = location.x;
      int offsetPointY = location.y;
      if (gestureElement.getY() > 0) {
         offsetPointY = (int) (location.y + (gestureElement.getY() - gestureElement.getTopOffset()) * this.scale);
      }
      if (gestureElement.getX() > 0) {
         offsetPointX = (int) (location.x + gestureElement.getX() * this.scale);
      }
      return new Point(offsetPointX, offsetPointY);
   }

   @Override
   public Dimension getWebViewSize() {
      Dimension result = null;
      WebViewSizeTask task = new WebViewSizeTask(this);
      // get blocks until the task finishes. If the wait is interrupted or the task throws, the
      // exception is swallowed and null is returned.
      Future futureRes = TaskExecutor.getInstance().submit("WebViewWidthSubmit", task);

      try {
         result = (Dimension) futureRes.get();
      } catch (InterruptedException | ExecutionException ie) {

      }
      return result;

   }

   /**
    * Walks from the element's dump node up through its parents. It returns the first node whose
    * class is UIWebView or WKWebView, or whose known superclass is UIWebView. The name of the
    * superclass property depends on StudioConfig.automationMode. Returns null when the element has
    * no dump or no ancestor matches.
    */
   private static DumpNode findWebViewNode(WebElement ele) {
      DumpNode node = ((NativeElement)ele).getDump();
      if (node == null) {
         return null;
      } else {
         do {
            String cls = node.getPropertyValue("class");
            if (cls != null) {
               if (cls.equals("UIWebView") || cls.equals("WKWebView")) {
                  return node;
               }
            }

            String knownSuperClass = node.getPropertyValue(StudioConfig.automationMode ? "known_class" : "knownSuperClass");
            if (knownSuperClass != null && knownSuperClass.equals("UIWebView")) {
               return node;
            }

            if (node.getParent() == null) {
               return null;
            }
            node = node.getParent();
         } while(node != null);

         return null;
      }
   }

   final Dimension resolveElementSize(ExtendedDeviceController dev, WebElement elem) {
      Dimension result;
      String locator = ((NativeElement)elem).getLocator();
      // A locator that names 'UIWebView' or 'webView' in quotes already points at the web view, so
      // the element's own size is used directly.
      if (!locator.contains("'UIWebView'") && !locator.contains("'webView'")) {
         _log.debug("iOS Native coordinate system - will get width of web view");

         try {
            DumpNode webViewNode = findWebViewNode(elem);
            if (webViewNode != null) {
               // The dump's web view bounds are used unless the element reports a size of its own.
               return ((NativeElement)elem).hasOwnSize() ? elem.getSize() : new Dimension(webViewNode.getScreenBounds().width, webViewNode.getScreenBounds().height);
            } else {
               String parentWebViewLocator;
               if (locator.contains("timeout:")) {
                  // Example: "x timeout:5" becomes "x parent webView timeout:5". A locator without
                  // a timeout simply gets " parent webView" appended.
                  parentWebViewLocator = locator.replaceAll("timeout:", "parent webView timeout:");
               } else {
                  parentWebViewLocator = locator + " parent webView";
               }

               WebElement webViewParent = dev.findElementBy(parentWebViewLocator, 0, null);
               result = webViewParent.getSize();
            }
         } catch (Exception e) {
            // Any failure in the dump walk or the parent search falls back to the element's own
            // size.
            result = elem.getSize();
         }
      } else {
         result = elem.getSize();
      }
      return result;
   }
}
