package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.agent.appiphone.IosWebDumpWorker;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.utils.ProgressMonitor2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

/**
 * This helper class contains logic for dumping DOM tree of web views.
 */
public class WebViewDumper {

    static Logger _log = Logger.getLogger(WebViewDumper.class);

    /**
     * This method launches a DOM tree dump for the WebViews found on the current screen
     * @param device controller instance needed for device manipulation
     * @param target selector to match for the given WebView
     * @param handle provides reporting of dump progress and error reporting, must not be null
     * @param completion the callback which will be invoked when the dump operation completes
     */
    public static void dumpWebViews(Device device, DumpSelector target, ProgressMonitor2 handle, CompletionCallback completion) {
        // The root dump is taken once and shared by the selector and whichever platform dump runs,
        // so both work on the same snapshot of the screen.
        DumpNode dump = device.getDump();
        target.setRoot(dump);
        // Devices of any other type fall through both branches, and then the completion callback
        // is never invoked.
        if(device instanceof BaseDevice2) {
            startChromeDump(device, target, handle, completion, dump);
        } else if(device instanceof BaseIosDevice) {
            dumpIosWebViews(target, dump, (BaseIosDevice) device, completion, handle);
        }
    }

    /**
     * Create a list of web view names, starting with the dump mode of the current screen
     * @param device the target device on which the search should be performed
     * @return a list of web view tags available on the device
     */
    public static List<String> listWebViewTags(Device device) {
        DumpNode root = device.getDump();
        List<String> tags = new ArrayList<String>();
        // The first tag always reports the dump mode, so the web view tags that follow start at
        // index 1 of the list.
        if(root.isClickable()) {
            tags.add("NON_INSTRUMENTED");
        } else {
            tags.add("INSTRUMENTED");
        }
        // If counting fails, the list still holds the mode tag and no WEBVIEW_ entries.
        try {
            int wvCount = countWebViews(device, root);
            // Two web views give the tags WEBVIEW_0 and WEBVIEW_1, numbered from zero.
            for (int i = 0; i < wvCount; i++) {
                tags.add("WEBVIEW_" + i);
            }
        } catch (Exception e) {
            _log.warn("Failed to calculate WebView count.", e);
        }
        return tags;
    }

    /**
     * @param device the controller to query for web view elements on the current foreground application
     * @param dump the dump is required to determine if app is clickable
     * @return the number of web view elements found
     */
    public static int countWebViews(Device device, DumpNode dump) {
        // Android and iOS are counted differently; any other device type, or a null dump on
        // Android, counts as zero.
        if (device instanceof BaseDevice2) {
            boolean nonInstrumentedAndClickable =   dump != null && !dump.isClickable();
            boolean instrumentedAndClickable =      dump != null && device.isChrome() && dump.isClickable();

            // An instrumented, clickable app is counted as exactly one web view, without searching
            // the tree.
            if(instrumentedAndClickable) {
                return 1;
            } else if(nonInstrumentedAndClickable) {
                // This cast assumes every BaseDevice2 is also a DeviceController.
                List<WebElement> nodes = device.findElements("class", ((DeviceController) device).getSerial());
                return nodes != null ? nodes.size() : 0;
            } else {
                return 0;
            }
        } else if(device instanceof BaseIosDevice) {
            if(device.isChrome()) {
                DumpNode[] webViews = ChromeWebElement.findWebViewElements(dump, ((BaseIosDevice) device).supportsBundleLaunchOnDevice());
                return webViews != null ? webViews.length : 0;
            } else {
                return countIosWebViews(dump, (BaseIosDevice) device);
            }
        }
        return 0;
    }

    protected static void startChromeDump(Device device, DumpSelector target, ProgressMonitor2 handle, CompletionCallback completion, DumpNode dump) {
        // These conditions match the ones in countWebViews, so the dump thread runs only when a
        // web view could have been counted.
        boolean instrumentedAndClickable =      dump != null && device.isChrome() && dump.isClickable();
        boolean nonInstrumentedAndClickable =   dump != null && !dump.isClickable();
        if(instrumentedAndClickable || nonInstrumentedAndClickable) {

            Thread dumpThread = new ChromeDumpThread(instrumentedAndClickable, device, target, dump, handle, completion);
            dumpThread.start();

        } else {
            // When there is nothing to dump, the callback runs and the handle is disposed right
            // here on the calling thread.
            completion.complete();
            handle.dispose();
        }
    }

    private static void dumpIosWebViews(DumpSelector target, DumpNode dump, BaseIosDevice device, CompletionCallback completion, ProgressMonitor2 handle) {
        // The completion runs in the finally block unless a worker took over, so it fires exactly
        // once on the paths shown, exceptions included.
        boolean shouldComplete = true;
        try {
            if(device.isChrome()) {
                DumpNode[] webViews = ChromeWebElement.findWebViewElements(dump, device.supportsBundleLaunchOnDevice());
                if(webViews != null && webViews.length > 0) {
                    for (DumpNode webView : webViews) {
                        // The found web views are hidden before the worker starts, which also
                        // makes dumpIosWebElements skip them because of its isVisible check.
                        webView.setVisible(false);
                    }
                    new IosWebDumpWorker(target, device, completion, dump, handle).execute();
                    shouldComplete = false;
                }
            } else {
                shouldComplete = startIosWebDumps(target, dump, device, completion, handle);
            }
        } catch(Exception e) {
            _log.warn("Could search for ios web view", e);
        } finally {
            if(shouldComplete) {
                completion.complete();
            }
        }
    }

    private static int countIosWebViews(DumpNode dump, BaseIosDevice device) {
        List<DumpNode> webViews = new ArrayList<DumpNode>();
        List<DumpNode> javaScriptViews = new ArrayList<DumpNode>();
        collectIosWebViews(dump, device, webViews, javaScriptViews);
        return webViews.size() + javaScriptViews.size();
    }

    private static void collectIosWebViews(DumpNode dump, BaseIosDevice device, List<DumpNode> webViews, List<DumpNode> javaScriptViews) {
        // Both finders are tried. WKContentView is searched only when no WKWebView matched, so one
        // web view is not counted twice.
        webViews.addAll(ElementFinder.getInstance().findAll("//*[@class='UIWebBrowserView']", dump, true, true));
        javaScriptViews.addAll(ElementFinder.getInstance().findAll("//*[@class='WKWebView']", dump, true, true));
        if(javaScriptViews.size() == 0) {
            javaScriptViews.addAll(ElementFinder.getInstance().findAll("//*[@class='WKContentView']", dump, true, true));
        }

        // The device class names are a fallback used only when neither of the built-in class
        // searches matched anything.
        if(javaScriptViews.size() == 0 && webViews.size() == 0) {
            Collection<String> webViewClassNames = device.getWebViewClassNames();
            if(webViewClassNames != null) {
                String selector = "//*[";
                for(String wvClassName : webViewClassNames) {
                    selector += "@class='" + wvClassName + "' or";
                }
                webViews.addAll(ElementFinder.getInstance().findAll(selector.substring(0, selector.lastIndexOf(" or")) + "]", dump, true, true));
            }
        }
    }

    private static boolean startIosWebDumps(DumpSelector target, DumpNode dump, BaseIosDevice device, CompletionCallback completion, ProgressMonitor2 handle) {
        List<DumpNode> webViews = new ArrayList<DumpNode>();
        List<DumpNode> javaScriptViews = new ArrayList<DumpNode>();
        collectIosWebViews(dump, device, webViews, javaScriptViews);
        int nodesCount = webViews.size() + javaScriptViews.size();
        if(nodesCount > 0) {
            // The latch counts every collected node, so the real completion fires only after each
            // node has reported.
            CountDownLatch latch = new CountDownLatch(nodesCount);
            CompletionCallback completionCallback = new LatchCompletion(latch, completion);
            dumpIosWebElements(target, dump, webViews.toArray(new DumpNode[webViews.size()]), device, completionCallback, handle);
            dumpIosWebElements(target, dump, javaScriptViews.toArray(new DumpNode[javaScriptViews.size()]), device, completionCallback, handle);
            return false;
        }
        return true;
    }

    private static void dumpIosWebElements(DumpSelector target, DumpNode dump, DumpNode[] webViews, BaseIosDevice device, CompletionCallback webDumpCompletion, ProgressMonitor2 handle) {
        if(webViews != null && webViews.length > 0) {
            int n = 0;
            for(DumpNode webView : webViews) {
                // A node that passes this check but is off screen or hidden starts no worker and
                // counts down directly, so the latch still reaches zero.
                if(webView != null && (!dump.isClickable() || device.isChrome())) {
                    String onScreen = webView.getPropertyValue(StudioConfig.automationMode ? "on_screen" : "onScreen");
                    boolean isAvailable = onScreen != null && onScreen.equals("true");
                    if ((isAvailable || StudioConfig.automationMode) && webView.isVisible()) {
                        new IosWebDumpWorker(target, device, webDumpCompletion, dump, n, handle).execute();
                    } else {
                        webDumpCompletion.complete();
                    }
                } else {
                    webDumpCompletion.complete();
                }
                // The index counts each array position, skipped ones too, and each array restarts
                // it at zero.
                n++;
            }
        }
    }
}
