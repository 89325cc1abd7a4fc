/*
 * Loads a web page dump for a device's focused web element and flattens it into a list of
 * interesting elements in page coordinates. The constructor does all the work in order. It binds
 * the element to the device's WebElementMapper, runs the fetch task on the shared executor and
 * waits for it, parses the root, sets the mapper's viewport and walks the tree.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebElementMapper;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class WebDumpLoader {

    private static Logger _log = Log4jConfigurator.getLogger(WebDumpLoader.class);


    WebDumpElement root = new WebDumpElement();
    List<WebDumpElement> elements = new LinkedList<WebDumpElement>();

    private WebElementMapper viewAdapter;

    DeviceType deviceType = null;

    public String source;

    public WebDumpLoader(Device device, WebElement focusedWebElement, DumpNode parent, ProgressMonitor2 options) {
        deviceType = device.getDeviceType();
        viewAdapter = device.getDeviceSettings();
        viewAdapter.setWebElement(focusedWebElement);

        HybridWebElement.initScripts();

        WebDumpFetchTask task = new WebDumpFetchTask(this, device, focusedWebElement, parent, options);
        Future<String> dumpBuilder = TaskExecutor.getInstance().submit("FetchWebDumpSubmit", task);
        try {
            // get blocks the constructor until the fetch finishes. On interruption or failure
            // source stays null, so root remains a default element and elements stays empty.
            source = dumpBuilder.get();
        } catch (InterruptedException | ExecutionException e) {
            _log.warn("Failed to fetch web dump ", e);
        }

        if (source != null) {
            root = WebDumpElement.deserialize(source);
            // Root geometry is truncated to int, so for example x 12.7 becomes 12.
            viewAdapter.setViewport((int)root.x, (int)root.y, (int)root.w, (int)root.h, false, 0, root.devicePixelRatio);
            collectInteresting(root.getChildren(), null);
        }
    }

    private void collectInteresting(WebDumpElement[] children, WebDumpElement parent) {
        for (WebDumpElement elem: children) {
            // elements with a non-negative __s4un__ marker are skipped
            if (!(elem.__s4un__ >= 0)) {

                if (parent != null) {
                    // Children inside an iframe are shifted by the iframe's position minus its
                    // scroll; x 10 in an iframe at 100 scrolled by 30 becomes 80. The iframe is
                    // adjusted before its children, so the offsets of nested iframes add up.
                    elem.x = elem.x + parent.x - parent.scrollLeft;
                    elem.y = elem.y + parent.y - parent.scrollTop;
                }

                if (elem.isInteresting()) {
                    elements.add(elem);
                }

                try {
                    // A null nN makes this call throw. The catch logs it and that element's
                    // children are skipped, while its siblings are still processed.
                    if (elem.nN.equalsIgnoreCase("iframe")) {
                        collectInteresting(elem.getChildren(), elem);
                    } else {
                        collectInteresting(elem.getChildren(), parent);
                    }
                } catch (Exception e) {
                    _log.error("Null-reference while processing an iframe element", e);
                }
            }
        }
    }

    public WebDumpElement getRoot() {
        return root;
    }

    public List<WebDumpElement> getElements() {
        return elements;
    }

    public WebElement getWebViewElement() {
        return viewAdapter.getWebViewElement();
    }

    public WebElementMapper getViewAdapter() { return viewAdapter; }
}
