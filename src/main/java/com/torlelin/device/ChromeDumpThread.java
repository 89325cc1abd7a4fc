/*
 * Performs one Android web view dump off the caller's thread and reports back through the
 * completion callback. The instrumented flag picks the path. The instrumented path prepares the
 * Chrome tab and dumps it through ChromeWebElement. The other path looks up web elements and hands
 * them to ScaledWebElement. When a path finds nothing or fails, the progress handle is disposed.
 */
package com.torlelin.device;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.utils.ProgressMonitor2;

import java.util.List;

import org.openqa.selenium.WebElement;

/**
 * Runs the Android web view DOM tree dump on its own thread.
 */
final class ChromeDumpThread extends Thread {

    final boolean instrumented;
    final Device device;
    final DumpSelector target;
    final DumpNode dump;
    final ProgressMonitor2 handle;
    final CompletionCallback completion;

    ChromeDumpThread(boolean instrumentedAndClickable, Device device, DumpSelector target, DumpNode dump, ProgressMonitor2 handle, CompletionCallback completion) {
        this.instrumented = instrumentedAndClickable;
        this.device = device;
        this.target = target;
        this.dump = dump;
        this.handle = handle;
        this.completion = completion;
    }


    @Override
    public void run() {
        if(instrumented) {
            try {
                ((BaseDevice2) device).prepareChromeTab(null, true, false);
                ChromeWebElement.dumpChromeWebView((DeviceController) device, target, dump, handle);
            } catch (Exception e) {
                WebViewDumper._log.warn("Failed to create chrome web dump on the current tab. Please, try again on a new tab", e);
                handle.dispose();
            }
        } else {
            // non instrument
            List<WebElement> androidWebElements = device.findElements("class", ((DeviceController) device).getSerial());
            if (androidWebElements != null && androidWebElements.size() > 0) {
                ScaledWebElement.addWebDumps((DeviceController) device, target, androidWebElements, handle);
            } else {
                handle.dispose();
            }
        }
        // Reached after either branch finishes without throwing, including after the handle was
        // disposed, so the caller learns the dump has ended even when nothing was produced.
        completion.complete();
    }

}
