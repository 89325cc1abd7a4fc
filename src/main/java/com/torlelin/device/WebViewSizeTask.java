/*
 * Callable that computes an IosWebViewElement's size on a worker thread by calling
 * resolveElementSize with the owner's device and its web view element.
 */
package com.torlelin.device;

import java.util.concurrent.Callable;

import org.openqa.selenium.Dimension;

class WebViewSizeTask implements Callable {
   final IosWebViewElement owner;
   WebViewSizeTask(IosWebViewElement webElem) {
      owner = webElem;
   }
   
   public Dimension computeSize() {
      // The owner's device must be an ExtendedDeviceController, or the cast throws inside the
      // task.
      return owner.resolveElementSize((ExtendedDeviceController) this.owner.device, this.owner.webViewElement);
   }
   @Override
   public Object call() {
      return this.computeSize();
   }
}
