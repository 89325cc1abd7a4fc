/*
 * Callable that WebDumpLoader submits to the task executor to fetch the web dump JSON for a
 * focused web element. It returns the string that HybridWebElement.fetchWebDump produces.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.utils.ProgressMonitor2;

import java.util.concurrent.Callable;

import org.openqa.selenium.WebElement;

class WebDumpFetchTask implements Callable<String> {
   final WebDumpLoader owner;
   final Device device;
   final WebElement element;
   final DumpNode node;
   final ProgressMonitor2 options;

   WebDumpFetchTask(final WebDumpLoader owner, final Device device, final WebElement element,
                    final DumpNode node, final ProgressMonitor2 options) {
      this.owner = owner;
      this.device = device;
      this.element = element;
      this.node = node;
      this.options = options;
   }

   @Override
   public String call() {
      // The Chrome flag is read from the device at call time, on the executor's thread.
      return HybridWebElement.fetchWebDump(device, element, device.isChrome(), node, options);
   }
}
