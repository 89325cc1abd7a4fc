/*
 * Finds where a browser's web view sits on an Android or iOS device screen by running XPath
 * queries over a UI dump, and exposes that rectangle through a WebElement that supports only
 * location and size. The static dumpChromeWebView builds a web dump through HybridWebElement,
 * hides the native Android WebView nodes and refreshes a selector with the result. An instance
 * computes its bounds lazily: ensureBounds fetches a dump if none was given, then computeBounds
 * picks the Android or iOS heuristics by device type. Those heuristics look for wide images,
 * progress bars, web view nodes, a URL field and static texts of candidate heights. The
 * interaction methods throw.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.chrome.ChromeController;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.locator.DumpSelector;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.utils.ProgressMonitor2;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.openqa.selenium.By;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * Placeholder web element that exposes the bounds of the browser's web view
 * on the device screen. Interaction methods are not supported.
 */
public class ChromeWebElement implements WebElement {
    private static final org.apache.log4j.Logger _log = org.apache.log4j.Logger.getLogger(ChromeWebElement.class);
    Device device;
    DumpNode dump;
    private Rectangle bounds = null;
    /**
     * Both findBarHeight and findHeightFromWebView try these heights in list order and stop at the
     * first match, so the order sets priority. The field is not final, so any code can replace the
     * list for every caller.
     */
    public static List<Integer> heightCandidates = Arrays.asList(33, 64, 96, 110);
    /**
     * In automation mode the XPath compares the dev_height attribute instead of height; the other
     * XPath builders below switch their attribute names on the same flag.
     */
    public static final String chromeBar33Xpath = StudioConfig.automationMode ?
            "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @dev_height=33]"
            :
            "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=33]";

    public static final String chromeBar64Xpath = StudioConfig.automationMode ?
            "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @dev_height=64]"
            :
            "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=64]";

    /**
     * The dump may be null; ensureBounds then fetches one from the device on first use.
     */
    public ChromeWebElement(ChromeController chromeController, Device device, DumpNode dump) {
        this.device = device;
        this.dump = dump;
    }

    public DumpNode getSearchElement(){
        return dump;
    }

    /**
     * Errors are logged and not rethrown, so callers get no signal of failure other than a
     * selector that was not refreshed.
     */
    public static void dumpChromeWebView(DeviceController controller, DumpSelector idDumpSelector, DumpNode root, ProgressMonitor2 progressMonitor2) {

            ChromeWebElement chromeElement = new ChromeWebElement(controller.getChromeController(), controller, root);
            try {
                // A null dump skips both the hiding step and the selector refresh.
                WebDumpLoader dump = HybridWebElement.createWebDump(controller, chromeElement,progressMonitor2);
                if (dump != null) {
                    try {
                        // The native WebView nodes are marked invisible before the selector is
                        // refreshed. A failure here is logged and the refresh still runs.
                        DumpNode[] webViewElements = findAndroidWebViews(root);
                        if (webViewElements != null){
                            for (DumpNode webViewElement : webViewElements) {
                                webViewElement.setVisible(false);
                            }
                        }
                    } catch (Exception e) {
                        _log.error("Failed to get webView Elements. ",e);
                    }
                    idDumpSelector.refresh(dump,controller.getScreenBounds());
                }
            } catch (InternalException e){
                // Only the message is logged for InternalException; other exceptions are logged
                // with their stack trace.
                _log.error("Chrome web dump failure; " + e.getMessage());
            }catch (Exception e){
             _log.error("Failed to get chrome web dump ",e);
            } finally {
                    // Runs on success, on failure and when the dump is null, so the monitor is
                    // always disposed.
                    progressMonitor2.dispose();
            }
    }

    /**
     * Caches the result after the first success. If computeBounds returns null for an unsupported
     * device type, bounds stays null and is recomputed on each call, while the fetched dump is
     * kept. Exceptions from the Android or iOS heuristics propagate to getLocation, getSize and
     * getRectangle.
     */
    private void ensureBounds() {
        if (bounds != null) {
            return;
        }
        if(dump == null) {
            if(device instanceof ExtendedDeviceController) {
                // Extended controllers are asked for a full dump; other devices return their
                // current dump.
                DumpOptions opt = DumpOptions.builder().fullDump(true).build();
                dump = ((ExtendedDeviceController)device).dumpUi(opt);
            } else {
                dump = device.getDump();
            }
        }
        bounds = computeBounds(dump,device);
    }

    /**
     * Returns null for any device type other than ANDROID, IOS_APP or IOS.
     */
    private static  Rectangle computeBounds(DumpNode domRoot,Device device){
        Rectangle rec = null;
        if (device.getDeviceInfo().getDeviceType().equals(DeviceType.ANDROID)){
            rec = androidWebViewBounds(domRoot,device);
        } else if (device.getDeviceInfo().getDeviceType().equals(DeviceType.IOS_APP) || device.getDeviceInfo().getDeviceType().equals(DeviceType.IOS)){
            rec = iosWebViewBounds(domRoot,device);
        }
        return rec;
    }

    /**
     * Tries three strategies in order: a wide ImageView, then a ProgressBar (only when no
     * ImageView exists at all), then the parent of a WebView node. The last strategy runs whenever
     * no wide image was accepted and overrides a progress bar result if it matches. Throws
     * InternalException when none of them yields a rectangle.
     */
    private static Rectangle androidWebViewBounds(DumpNode domRoot,Device device) {
        Rectangle rec = null;
        Dimension screenDimension = device.getScreenSize();
        boolean webViewImage = true;
        String propertyName = ((StudioConfig.automationMode)) ? "accessibilitylabel" : "contentDescription";
        java.lang.String xpath = "//*[@class='android.widget.ImageView']";
        DumpNode[] result = ElementFinder.getInstance().findArray(xpath,domRoot,true,false);


        if ((result != null) && (result.length > 0)) {
            DumpNode node;
            for (int i = 0; i < result.length; i++) {
                // Every wide image overwrites rec, so the last match in dump order wins. Example:
                // on a 1080x1920 portrait screen, an image at (0,210) with width 1080 passes
                // because 1080 >= 756, giving (0,210,1080,1710).
                node = result[i];
                // An image at least 0.7 of the screen width or height is taken as the web view
                if ((node.getScreenBounds().width >= screenDimension.height * 0.7) || (node.getScreenBounds().width >= screenDimension.width * 0.7)) {
                    webViewImage = false;
                    int y = node.getScreenBounds().y;
                    int x = node.getScreenBounds().x;
                    // In landscape the image keeps its own width; in portrait the rectangle spans
                    // the whole screen width. In both cases it runs from the image top down to the
                    // screen bottom.
                    if (device.isLandscape()) { // Landscape
                        rec = new Rectangle(x, y, node.getScreenBounds().width, screenDimension.height - y);
                    } else { // Portrait
                        rec = new Rectangle(x, y, screenDimension.width, screenDimension.height - y);
                    }
                }
            }
        } else { // Search For Progress Bar
            xpath = "//*[@class='android.widget.ProgressBar']";
            result = ElementFinder.getInstance().findArray(xpath,domRoot,true,false);
            if ((result != null) && (result.length > 0)) {
                if (device.isLandscape()) { // Landscape
                    // The rectangle starts at the vertical middle of the first progress bar.
                    // Example: a bar at y=200 with height 10 gives y=205 and height
                    // screenHeight-205.
                    int y = result[0].getScreenBounds().y + (result[0].getScreenBounds().height / 2);
                    rec = new Rectangle(result[0].getScreenBounds().x, y, result[0].getScreenBounds().width, screenDimension.height - y);
                } else { // Portrait
                    int y = result[0].getScreenBounds().y + (result[0].getScreenBounds().height / 2);
                    rec = new Rectangle(result[0].getScreenBounds().x, y, screenDimension.width, screenDimension.height - y);
                }
            }
        }
        if (webViewImage) {
            // The trailing /.. selects the parent of a matching node, so result[0] is the
            // container of the first web view match.
            xpath = "//*[@class='android.webkit.WebView' or @" + propertyName + "='Web View']/..";
            result = ElementFinder.getInstance().findArray(xpath,domRoot,true,false);
            if ((result != null) && (result.length > 0)) {
                int x = result[0].getScreenBounds().x;
                rec = new Rectangle(x, result[0].getScreenBounds().y, result[0].getScreenBounds().width, result[0].getScreenBounds().height);
            }
        }
        if (rec == null) {
            throw new InternalException(null,"Failed to identify chrome webView rectangle",InternalException.ELEMENT_IDENTIFICATION);
        }
        return rec;
    }

    private static boolean isOldWebKit(ExtendedDeviceController controller){
        return controller.usesWebKit() && (!controller.isVersionAtLeast(8.0));
    }

    /**
     * Casts device to ExtendedDeviceController, so any other Device type fails with
     * ClassCastException. The width and height come from the first web view node and are never
     * changed; only y may be adjusted. Throws IllegalStateException when no web view node is
     * found.
     */
    private static Rectangle iosWebViewBounds(DumpNode domRoot, Device device){
        DumpNode heightResult[] = null;
        DumpNode webViewNodes[] = null;

        boolean oldWebKit = isOldWebKit((ExtendedDeviceController)device);
        webViewNodes = findWebViewElements(domRoot,((ExtendedDeviceController)device).isVersionAtLeast(9.0));
        if (webViewNodes == null || webViewNodes.length <= 0) {
            throw new IllegalStateException("Could not detect web view");
        }
        Rectangle webViewRec = new Rectangle(webViewNodes[0].getScreenBounds().x, webViewNodes[0].getScreenBounds().y, webViewNodes[0].getScreenBounds().width, webViewNodes[0].getScreenBounds().height);

        // Check Chrome Navigation Bar Height
        String propertyName = ((StudioConfig.automationMode)) ? "accessibilitylabel" : "accessibilityLabel";
        String xpath = "//*[@" + propertyName + "='URL']";
        DumpNode result[] = ElementFinder.getInstance().findArray(xpath,domRoot,true,false);
        // Without a URL field, the first web view node's bounds are returned unchanged.
        if (result == null || result.length <= 0) {
            return webViewRec;
        }

        Rectangle result1Rec = new Rectangle(result[0].getScreenBounds().x, result[0].getScreenBounds().y, result[0].getScreenBounds().width, result[0].getScreenBounds().height);

        // When the URL field ends at or above the web view top, the web view y is kept. Example: a
        // URL field at y=20 with height 30 ends at 50, which is <= a web view y of 64. In the
        // special case of a wider-than-tall web view at y=40, y is reset to 0.
        if (result1Rec.y + result1Rec.height <= webViewRec.y){
            if (webViewRec.height < webViewRec.width && webViewRec.y == 40) {
                webViewRec.y = 0;
            }
            return webViewRec;
        }

        String hiddenXPath = "//*[@class='UIAWindow']/*[@class='UIAToolbar']/*[@" + propertyName + "='Back' and @hidden='true']";
        DumpNode[] viewBackBtn = ElementFinder.getInstance().findArray(hiddenXPath,domRoot,true,false);

        // Serves as the base offset, but it is replaced by 4 when deviceModeCheck is set;
        // otherwise the bar heights found below are added to it.
        int heightToAdd = toolbarOffset((ExtendedDeviceController)device);

        // Set when a hidden Back button exists in a toolbar, or when no ReloadButton is found.
        boolean deviceModeCheck = false;
        if (viewBackBtn.length > 0) {
            deviceModeCheck = true;
        } else {
            String deviceModeXpath = "//*[@" + propertyName + "='ReloadButton']";
            if (ElementFinder.getInstance().findArray(deviceModeXpath,domRoot,true,false).length < 1) {
                deviceModeCheck = true;
            }
        }

        if (deviceModeCheck) {
            heightToAdd = 4;
        } else {
            // Queries the web views again to find the smallest top y across all of them; that
            // value bounds the static-text search below.
            webViewNodes = findWebViewElements(domRoot,((ExtendedDeviceController)device).isVersionAtLeast(9.0));
            int minY = Integer.MAX_VALUE;
            for (DumpNode webViewNode : webViewNodes) {
                if (webViewNode.getScreenBounds().y < minY) {
                    minY = webViewNode.getScreenBounds().y;
                }
            }

            String heightStr = StudioConfig.automationMode ? "dev_y" : "y" ;
            String widthStr = StudioConfig.automationMode ? "dev_height" : "height" ;

            if (oldWebKit){
                // Counts static texts of height 64 at or below the topmost web view. The 64 is
                // added only when more than one such text exists.
                String heightXpath = "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @" + heightStr + ">=" + minY
                        + " and @" + widthStr + "=64]";
                heightResult = ElementFinder.getInstance().findArray(heightXpath,domRoot,true,false);
                if (heightResult != null && heightResult.length > 1){
                    heightToAdd += 64;
                }
            } else {
                int magicAddon = 0;
                // Prefers the height found next to the UIAWebView. Otherwise it falls back to
                // findBarHeight, which returns 0 when no candidate matches.
                Optional<Integer> oWebViewDiff = findHeightFromWebView(domRoot);
                if (oWebViewDiff.isPresent()){
                    magicAddon = oWebViewDiff.get();
                } else{
                    magicAddon = findBarHeight(domRoot);
                }
                heightToAdd += magicAddon;

                // The bookmark element's height is added only on version 10.0 or later, and only
                // when no height was found next to the web view.
                if ((!oWebViewDiff.isPresent()) && device!=null && ((ExtendedDeviceController)device).isVersionAtLeast(10.0) ) {
                    xpath = "//*[@text='Apple bookmark']";
                    result = ElementFinder.getInstance().findArray(xpath,domRoot,true,false);
                    if( result != null && result.length > 0){
                        heightToAdd += result[0].getScreenBounds().height;
                    }
                }
            }
        }

        // Places the web view top just below the URL field plus the computed offset. Example: a
        // URL field at y=20 with height 30, a toolbar offset of 22 and a bar of 64 give y = 50+86
        // = 136.
        webViewRec.y = result1Rec.y + result1Rec.height + heightToAdd;
        return webViewRec;
    }

    /**
     * Returns the first candidate height that more than one top-level static text has, and 0 when
     * no candidate does. Example: if only one height-33 text exists, the method goes on to check
     * 64.
     */
    protected static int findBarHeight(DumpNode domRoot) {
        DumpNode[] result;
        int res = 0;
        int heightToAdd;
        String heightXpath = StudioConfig.automationMode ? "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @dev_height=%d]"
                : "//*[@class='UIAWindow']/*[@class='UIAStaticText' and @height=%d]";

        for (Integer candidate : heightCandidates) {
            heightToAdd = candidate;
            String xpathToQuery = String.format(heightXpath, heightToAdd);
            result = ElementFinder.getInstance().findArray(xpathToQuery,domRoot,true,false);
            if (result != null && result.length > 1) {
                res = heightToAdd;
                break;
            }
        }
        return res;
    }

    /**
     * Goes three levels up from each UIAWebView and checks that ancestor's children for the
     * candidate height. Unlike findBarHeight, it requires exactly one match, and it returns empty
     * when no candidate qualifies.
     */
    protected static Optional<Integer> findHeightFromWebView(DumpNode domRoot) {
        DumpNode[] result;
        String heightXpath = StudioConfig.automationMode ? "//*[@class='UIAWebView']/../../../*[@dev_height='_REPLACE_HEIGHT_']"
                : "//*[@class='UIAWebView']/../../../*[@height='_REPLACE_HEIGHT_']";

        Optional<Integer> res = Optional.empty();
        for (Integer actualHeight : heightCandidates) {
            String xpathToQuery = heightXpath.replace("_REPLACE_HEIGHT_", actualHeight.toString());
            result = ElementFinder.getInstance().findArray(xpathToQuery,domRoot,true,false);
            if (result != null && result.length == 1) {
                res = Optional.of(actualHeight);
                break;
            }
        }
        return res;
    }

    private static int toolbarOffset(ExtendedDeviceController ipad){
        // Scales 11 by the device's effective quality and truncates the result. Example: a quality
        // of 2.5 gives 27.
        return (int)(11.0 * ipad.getEffectiveQuality());
    }

    /**
     * Returns null instead of an empty array when no node matches.
     */
    private static DumpNode[] findAndroidWebViews(DumpNode domRoot) {
        java.lang.String xpath = "//*[@class='android.webkit.WebView']";
        DumpNode[] result = ElementFinder.getInstance().findArray(xpath,domRoot,true,false);
        if ((result != null) && (result.length > 0)) {
            return result;
        }
        return null;
    }


    public static DumpNode[] findWebViewElements(DumpNode domRoot, boolean dynamicFallback) {
        DumpNode[] result = null;
        try {
            // With dynamicFallback, nodes of any of the three web view classes are matched
            // directly. Without it, the parents of UIAWebView nodes are matched instead.
            String xPath = dynamicFallback ? "//*[@class='UIAWebView' or @class='WebView' or @class='UIWebView']" : "//*[@class='UIAWebView']/..";
            result = ElementFinder.getInstance().findArray(xPath,domRoot,true,false);
        }catch (Exception e){
            // A failing query is logged at debug level and the method returns null.
            _log.debug(e.getMessage());
        }
        return result;
    }

    /**
     * Computes the bounds like computeBounds but does not throw: any exception is logged and
     * turned into null. A null result also means an unsupported device type.
     */
    public static Rectangle chromeRectangle(DumpNode domRoot,Device device){
        try {
            return computeBounds(domRoot,device);
        } catch (Exception e){
            _log.error("Failed to get chrome rectangle",e);
            return null;
        }
    }

    //********************************************************************
    // web-element-interface
    // location and size come from the computed web view bounds
    //********************************************************************
    @Override
    public Point getLocation() {
        // May throw when the bounds cannot be computed. It returns null only when the device type
        // is unsupported.
        ensureBounds();
        if (bounds == null) return null;
        return new Point(bounds.x, bounds.y);
    }

    @Override
    public org.openqa.selenium.Dimension getSize() {
        ensureBounds();
        if (bounds == null) return null;
        return new org.openqa.selenium.Dimension(bounds.width, bounds.height);
    }

    @Override
    public <X> X getScreenshotAs(org.openqa.selenium.OutputType<X> target) {
        throw new UnsupportedOperationException("Screenshots of single web elements are not supported");
    }

    @Override
    public org.openqa.selenium.Rectangle getRect() {
        // Calls ensureBounds twice through getLocation and getSize, but the second call uses the
        // cached bounds.
        return new org.openqa.selenium.Rectangle(getLocation(), getSize());
    }

    public Rectangle getRectangle() {
        ensureBounds();
        // Returns the cached Rectangle object itself, so changes made by the caller alter later
        // getLocation and getSize results.
        return bounds;
    }
    @Override
    public String getAttribute(String name) {
        // The only attribute answered is method:getScale, and it is always "1.0"; every other name
        // returns null.
        if ("method:getScale".equals(name)) return "1.0";
        return null;
    }
    //********************************************************************


    //********************************************************************
    // to prevent accidental use by the caller, unsupported methods will throw this exception
    //********************************************************************
    @Override
    public void click() {
        throw new RuntimeException("not supported");
    }

    @Override
    public void submit() {
        throw new RuntimeException("not supported");
    }

    @Override
    public void sendKeys(CharSequence... keysToSend) {
        throw new RuntimeException("not supported");
    }

    @Override
    public void clear() {
        throw new RuntimeException("not supported");
    }

    @Override
    public String getTagName() {
        throw new RuntimeException("not supported");
    }

    @Override
    public boolean isSelected() {
        throw new RuntimeException("not supported");
    }

    @Override
    public boolean isEnabled() {
        throw new RuntimeException("not supported");
    }

    @Override
    public String getText() {
        throw new RuntimeException("not supported");
    }

    @Override
    public List<WebElement> findElements(By by) {
        throw new RuntimeException("not supported");
    }

    @Override
    public WebElement findElement(By by) {
        throw new RuntimeException("not supported");
    }

    @Override
    public boolean isDisplayed() {
        throw new RuntimeException("not supported");
    }

    @Override
    public String getCssValue(String propertyName) {
        throw new RuntimeException("not supported");
    }
    //********************************************************************
}
