/*
 * Builds a tree of nodes for a web page from a WebDumpLoader's dump and runs web operations on
 * those nodes. Each node's init turns its WebDumpElement's fields into named properties and device
 * bounds, then creates a child node for each dumped child, so one constructor call builds the
 * whole subtree depth first. When StudioConfig.automationMode is set, several property keys switch
 * to automation names, and getPropertyValue maps "nodeName" and "id" the same way. Many property
 * values carry an iframe suffix, which stripIframeSuffix removes. execute builds a script through
 * HybridWebElement.initScript and runs it against the loader's web view element.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.device.dump.DumpPropertyBuilder;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.JSResult;

import java.awt.Rectangle;
import java.util.Map;

import org.apache.log4j.Logger;

public class DumpWebElement extends DumpTreeNode {
    /**
     * True only when the dumped span rectangle has nonzero width and height; isLeaf returns this
     * flag.
     */
    private boolean hasScreenRect = false;
    /**
     * The span rectangle after conversion by the loader's view adapter; getBounds returns it, and
     * it stays null when hasScreenRect is false.
     */
    private Rectangle screenRect;
    /**
     * Supplies the root element, the view adapter that converts rectangles, and the web view
     * element that scripts run against.
     */
    private WebDumpLoader androidView;
    /**
     * Dumped data for this node; init, execute and stripIframeSuffix read it.
     */
    private WebDumpElement dumpElement;
    private static Logger log = Logger.getLogger(DumpWebElement.class);

    /**
     * Starts the tree at the loader's root element and initializes it at once, which builds every
     * descendant node during construction.
     */
    public DumpWebElement(DumpNode parent, WebDumpLoader androidView, String viewStr) {
        this(parent, androidView, androidView.getRoot(), true, viewStr);
    }

    /**
     * Used for child nodes, with viewStr null; init runs only when initialize is true.
     */
    private DumpWebElement(DumpNode parent, WebDumpLoader androidView, WebDumpElement dumpElement, boolean initialize, String viewStr) {
        super(parent, viewStr);
        this.androidView = androidView;
        this.dumpElement = dumpElement;
        if (initialize) {
            init();
        }
    }

    @Override
    public String getPropertyValue(String str) {
        if (StudioConfig.automationMode) {
            switch (str) {
                case "nodeName":
                    str = "html_tag";
                    break;
                case "id":
                    str = "html_id";
                    break;
            }
        }
        if (properties.containsKey(str)) {
            return properties.get(str).getValue();
        }
        return null;
    }

    @Override
    public void init() {
        // Guards against a second run, which would otherwise append every child to children again.
        if (init) {
            return;
        }
        // stripIframeSuffix checks isWeb before casting a node to DumpWebElement.
        setWeb(true);
        // Uses the span only when both height and width are nonzero; a span with width 0 leaves
        // hasScreenRect false and screenRect null.
        if (dumpElement != null && dumpElement.SpanRect1Height != 0 && dumpElement.SpanRect1Width != 0) {
            Rectangle translateRect = androidView.getViewAdapter().toDeviceRectangle(
                    new Rectangle((int)dumpElement.SpanRect1Left, (int)dumpElement.SpanRect1Top, (int)dumpElement.SpanRect1Width, (int)dumpElement.SpanRect1Height));
            hasScreenRect = true;
            screenRect = translateRect;
        }
        // visibleBounds keeps the raw dump coordinates, which execute sends to the script, while
        // bounds goes through the view adapter and feeds the x, y, width and height properties.
        visibleBounds = new Rectangle((int)dumpElement.x, (int)dumpElement.y, (int)dumpElement.w, (int)dumpElement.h);
        bounds = androidView.getViewAdapter().toDeviceRectangle(
                new Rectangle((int)dumpElement.x, (int)dumpElement.y, (int)dumpElement.w, (int)dumpElement.h));
        // Computed once and appended to the id, name, text, placeholder, alt, type, value, css and
        // hidden values, but not to href, class or the boolean properties.
        String iframeSuffix = buildIframeSuffix(dumpElement);

        // 1. HTML Tag (Node Name) - "nodeName" OR HTML_TAG in automation
        String htmlTagKey = StudioConfig.automationMode ? "html_tag" : "nodeName";
        // A missing tag name is stored as "document"; the tag property is marked not enabled
        // either way.
        if (dumpElement.nN != null) {
            properties.put(htmlTagKey, new DumpPropertyBuilder().setType(htmlTagKey).setValue(dumpElement.nN).setEnabled(false).build());
        } else {
            properties.put(htmlTagKey, new DumpPropertyBuilder().setType(htmlTagKey).setValue("document").setEnabled(false).build());
        }

        // 2. ID - "id" OR HTML_ID in automation
        String idKey = StudioConfig.automationMode ? "html_id" : "id";
        // Null or empty ids add no property; the same rule applies to the other text fields below.
        if (dumpElement.id != null && !dumpElement.id.isEmpty()) {
            properties.put(idKey, new DumpPropertyBuilder().setType(idKey).setValue(dumpElement.id + iframeSuffix).build());
        }

        // 3. Name
        if (dumpElement.name != null && !dumpElement.name.isEmpty()) {
            properties.put("name", new DumpPropertyBuilder().setType("name").setValue(dumpElement.name + iframeSuffix).build());
        }
        // 4. href
        if (dumpElement.anchor != null && !dumpElement.anchor.isEmpty()) {
            properties.put("href", new DumpPropertyBuilder().setType("href").setValue(dumpElement.anchor).build());
        }

        // 5. Disabled
        if ("true".equals(dumpElement.disabled) || "false".equals(dumpElement.disabled)) {
            properties.put("disabled", new DumpPropertyBuilder().setType("disabled").setValue(dumpElement.disabled).build());
        }

        // 6. Checked
        if ("true".equals(dumpElement.checked) || "false".equals(dumpElement.checked)) {
            properties.put("checked", new DumpPropertyBuilder().setType("checked").setValue(dumpElement.checked).build());
        }

        // 7. Focused
        if ("true".equals(dumpElement.focused)) {
            properties.put("focused", new DumpPropertyBuilder().setType("focused").setValue("true").setEnabled(false).build());
        }

        // 8. Text
        if (dumpElement.text != null && !dumpElement.text.isEmpty()) {
            properties.put("text", new DumpPropertyBuilder().setType("text").setValue(dumpElement.text + iframeSuffix).build());
        }

        // 9. Placeholder
        if (dumpElement.placeholder != null && !dumpElement.placeholder.isEmpty()) {
            properties.put("placeholder", new DumpPropertyBuilder().setType("placeholder").setValue(dumpElement.placeholder + iframeSuffix).build());
        }

        // 10. Alt
        if (dumpElement.alt != null && !dumpElement.alt.isEmpty()) {
            properties.put("alt", new DumpPropertyBuilder().setType("alt").setValue(dumpElement.alt + iframeSuffix).build());
        }

        // 11. Type
        if (dumpElement.elementType != null && !dumpElement.elementType.isEmpty()) {
            properties.put("type", new DumpPropertyBuilder().setType("type").setValue(dumpElement.elementType + iframeSuffix).build());
        }

        // 12. Iframe ID
        if (!iframeSuffix.equals("") && iframeSuffix.contains("iframe_id")) {
            properties.put("iframeId", new DumpPropertyBuilder().setType("iframeId")
                    .setValue(HybridWebElement.createIFrameLocatorValue(iframeSuffix)[1]).build());
        }

        // 13. Iframe name
        if (!iframeSuffix.equals("") && iframeSuffix.contains("iframe_name")) {
            properties.put("iframeName", new DumpPropertyBuilder().setType("iframeName")
                    .setValue(HybridWebElement.createIFrameLocatorValue(iframeSuffix)[1]).build());
        }

        // 14. Value (non-editable)
        if(dumpElement.value != null && !dumpElement.value.isEmpty()) {
            properties.put("value", new DumpPropertyBuilder().setType("value").setValue(dumpElement.value + iframeSuffix)
                    .setEnabled(false).build());
        }

        // 15. CSS - combination of nodeName and CSS str
        if (dumpElement.cN != null && !dumpElement.cN.isEmpty()) {
            // Example: nN "button" and cN "btn primary" give the selector "button.btn.primary".
            String css = dumpElement.nN + "." + dumpElement.cN.trim().replace(' ', '.');
            properties.put("css", new DumpPropertyBuilder().setType("css").setValue(css + iframeSuffix).build());

            // The raw class string is kept as a separate, non-enabled property.
            properties.put("class", new DumpPropertyBuilder().setType("class").setValue(dumpElement.cN)
                    .setEnabled(false).build());
        }

        // 16. Anchor
        if (dumpElement.anchor != null && !dumpElement.anchor.isEmpty()) {
            // Replaces the css value from step 15 with one that also matches the href. Example:
            // tag "a", class "nav", href "it's" give a.nav[href='it\'s'], since each quote is
            // escaped with a backslash.
            String css2 = dumpElement.nN;
            if (dumpElement.cN != null && !dumpElement.cN.trim().isEmpty()) {
                css2 += "." + dumpElement.cN.trim().replace(' ', '.');
            }
            css2 += "[href='" + dumpElement.anchor.replaceAll("'", "\\\\'") + "']";
            properties.put("css", new DumpPropertyBuilder().setType("css").setValue(css2 + iframeSuffix).build());
        }

        // 17. img
        if (dumpElement.img != null && !dumpElement.img.trim().isEmpty()) {
            // Runs after the anchor step, so an element that has both an href and an image ends
            // with the src-based selector.
            String css2 = dumpElement.nN;
            if (dumpElement.cN != null && !dumpElement.cN.trim().isEmpty()) {
                css2 += "." + dumpElement.cN.trim().replace(' ', '.');
            }
            css2 += "[src='" + dumpElement.img.replaceAll("'", "\\\\'") + "']";
            properties.put("css", new DumpPropertyBuilder().setType("css").setValue(css2 + iframeSuffix).build());
        }

        // cols
        if (dumpElement.cols != -1) {
            properties.put("cols", new DumpPropertyBuilder().setType("cols").setValue("" + dumpElement.cols).setEnabled(false).build());
        }
        // rows
        if (dumpElement.rows != -1) {
            properties.put("rows", new DumpPropertyBuilder().setType("rows").setValue("" + dumpElement.rows).setEnabled(false).build());
        }

        // 18. column names
        if (dumpElement.column_names != null) {
            properties.put("column_names", new DumpPropertyBuilder().setType("column_names").setValue(dumpElement.column_names)
                    .setEnabled(false).build());
        }

        // 19. additionalAttributes
        if (dumpElement.additionalAttributes != null) {
            // Put after the named properties, so an attribute with the same key replaces them; the
            // coordinate and hidden entries that follow can in turn replace an attribute.
            for (Map.Entry<String,String> entry : dumpElement.additionalAttributes.entrySet()) {
                DumpProperty property = new DumpPropertyBuilder().setType(entry.getKey()).setValue(entry.getValue())
                        .setEnabled(false).build();
                properties.put(entry.getKey(), property);
            }
        }

        // 20. Coordinates and dimensions: x, y, width, height OR DEV_X, DEV_Y, DEV_WIDTH and DEV_HEIGHT in automation
        String xKey =  StudioConfig.automationMode ? "dev_x" : "x";
        // Coordinate properties come from the converted bounds, not the raw dump values.
        properties.put(xKey, (new DumpPropertyBuilder()).setType(xKey).setValue(String.valueOf(bounds.x))
                .setEnabled(false).build());
        String yKey =  StudioConfig.automationMode ? "dev_y" : "y";
        properties.put(yKey, (new DumpPropertyBuilder()).setType(yKey).setValue(String.valueOf(bounds.y))
                .setEnabled(false).build());
        String widthKey =  StudioConfig.automationMode ? "dev_width" : "width";
        properties.put(widthKey, (new DumpPropertyBuilder()).setType(widthKey).setValue(String.valueOf(bounds.width))
                .setEnabled(false).build());
        String heightKey =  StudioConfig.automationMode ? "dev_height" : "height";
        properties.put(heightKey, (new DumpPropertyBuilder()).setType(heightKey).setValue(String.valueOf(bounds.height))
                .setEnabled(false).build());

        // 21. Hidden
        if(dumpElement.hid != null){
            properties.put("hidden", new DumpPropertyBuilder().setType("hidden").setValue(dumpElement.hid + iframeSuffix).build());
        }
        // 22. parent hidden

        if(AppConfiguration.getInstance().getBoolean(ProjectProperty.INCLUDE_WEB_PARENTHIDDEN)) {
            String parentHiddenKey = "parentHidden";
            // For the root, parent is the node given to the public constructor, which may not be a
            // web node.
            if (parent != null) {
                if ((null != parent.getPropertyValue("hidden") && parent.getPropertyValue("hidden").startsWith("true")) ||
                    (null != parent.getPropertyValue(parentHiddenKey) && parent.getPropertyValue(parentHiddenKey).startsWith("true"))
                ) {
                    DumpProperty property = new DumpPropertyBuilder().setType(parentHiddenKey).setValue("true")
                            .setEnabled(false).build();
                    properties.put(parentHiddenKey, property);
                }
            }
        }

        // Each child initializes itself in its constructor, so the subtree is built depth first
        // before this node's init finishes.
        for (WebDumpElement androidDumpElem : dumpElement.getChildren()) {
            DumpWebElement dnc = new DumpWebElement(this, androidView, androidDumpElem, true, null);
            // A child for which isHiddenWebView returns true is dropped along with its whole
            // subtree.
            if (!isHiddenWebView(dnc)) {
                children.add(dnc);
            }
        }
        // Only the root of a web subtree reaches this, since every deeper node has a
        // DumpWebElement parent.
        if (parent != null && !(parent instanceof DumpWebElement)) {
            parent.setParent(this);
        }
        // Set last, so later calls to init return at the guard above.
        init = true;
    }

    /**
     * Removes the node's own iframe suffix from a property value; for example,
     * "login;__iframe_id=f1;" becomes "login". A null property gives null, and a non-web node's
     * value is returned unchanged.
     */
    public static String stripIframeSuffix(DumpProperty p, DumpNode node) {
        String value = p != null ? p.getValue() : null;

        if (value != null && node.isWeb()) {
            value = value.replace(buildIframeSuffix(((DumpWebElement) node).dumpElement), "");
        }

        return value;
    }

    /**
     * The parent iframe id takes precedence over its name; when both are missing or empty, the
     * result is "". Example: id "f1" gives ";__iframe_id=f1;".
     */
    private static String buildIframeSuffix(WebDumpElement dumpElement) {
        String iframeSuffix = "";

        if (dumpElement.parentIframeId != null && !dumpElement.parentIframeId.isEmpty()) {
            iframeSuffix = ";__iframe_id=" + dumpElement.parentIframeId + ";";
        } else if (dumpElement.parentIframeName != null && !dumpElement.parentIframeName.isEmpty()) {
            iframeSuffix = ";__iframe_name=" + dumpElement.parentIframeName + ";";
        }

        return iframeSuffix;

    }

    /**
     * rect is built from the raw visibleBounds, e.g. x 10, y 20, width 100, height 30 give
     * "10,20,100,30". selector is the stored tag, or "*" when no tag property exists. Callers must
     * pass params[0] for sending text, getting and setting a property, and selecting, plus
     * params[1] for setting a property.
     */
    public OperationResult execute(Device device, ImageOperationType opType, String... params) {
        String rect = "" + visibleBounds.x + "," + visibleBounds.y + "," + visibleBounds.width + "," + visibleBounds.height;
        StringBuffer script;
        String selector = getPropertyValue(StudioConfig.automationMode ? "html_tag" : "nodeName") == null ? "*" :
                            getPropertyValue(StudioConfig.automationMode ? "html_tag" : "nodeName");
        switch (opType) {
            case SEND_TEXT:
                // Example: "abc{enter}" becomes "abc" followed by a newline. This case passes
                // dumpElement.nN directly rather than selector.
                String textToSend = params[0].replaceAll("\\{enter\\}", "\n").replaceAll("\\{ENTER\\}","\n");
                script = HybridWebElement.initScript(device, dumpElement.nN, "cssAndLocation", "sendText",
                        rect, 0, textToSend, device.isChrome());
                break;
            case GET_PROPERTY:
                script = HybridWebElement.initScript(device, selector, "cssAndLocation", "getProperty",
                        rect, 0, params[0], device.isChrome());
                break;
            case SET_PROPERTY:
                script = HybridWebElement.initScript(device, selector, "cssAndLocation", "setProperty",
                        rect, 0, params[0], 0, 0, device.isChrome(), params[1]);
                break;
            case WEB_SELECT:
                script = HybridWebElement.initScript(device, selector, "cssAndLocation", "select",
                        rect, 0, params[0], 0, 0, device.isChrome());
                break;
            case WEB_CLICK:
                script = HybridWebElement.initScript(device, selector, "cssAndLocation", "clickEvent",
                        rect, 0, null, 0, 0, device.isChrome());
                break;
            case MAKE_VISIBLE:
                // Runs no script here; it builds a HybridWebElement for the same rect and calls
                // getLocation, then always reports a null result with no failure.
                HybridWebElement e = new HybridWebElement(device, "cssAndLocation", rect, 0, androidView.getWebViewElement(), false);
                e.setChrome(device.isChrome());
                e.getLocation();
                return new OperationResult(null, false);
            case FORCE_MAKE_VISIBLE:
                // Same as MAKE_VISIBLE but with the "cssAndLocationForced" mode.
                HybridWebElement e1 = new HybridWebElement(device, "cssAndLocationForced", rect, 0, androidView.getWebViewElement(), false);
                e1.setChrome(device.isChrome());
                e1.getLocation();
                return new OperationResult(null, false);
            default:
                // Any other operation type fails with a RuntimeException.
                throw new RuntimeException("Operation " + opType + " is not supported");
        }
        // Evaluates the script in the loader's web view element, passing 10000L as the last
        // argument, and parses the returned text into a JSResult.
        JSResult jsResult = JSResult.createJSResult(device.getElementText(
                androidView.getWebViewElement(), 0, script.toString(), 10000L));
        // Logs only failures that come with a non-empty message.
        if (!jsResult.isSucceed() && !"".equals(jsResult.getMessage())) {
            log.info(jsResult.getMessage());
        }
        // The second argument is true when the script did not succeed.
        return new OperationResult(jsResult.getResult(), !jsResult.isSucceed());
    }

    public WebDumpLoader getAndroidView() {
        return androidView;
    }

    @Override
    public boolean isLeaf() {
        return hasScreenRect;
    }

    @Override
    public Rectangle getBounds() {
        return screenRect;
    }

}
