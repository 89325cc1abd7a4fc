/*
 * Wraps one UI element on a device as a testable object that finds its live node in the device's
 * UI dump and exposes gestures and queries as annotated functions. Runtime properties flow from
 * the node found by getSearchElement into the cachedRuntimeProperties map, which getProperties
 * refreshes and reads. getDeviceLocation, getRectangle, click, pinch, swipe and execute all read
 * bounds from dev_x, dev_y, dev_width and dev_height through that map. Drag, drop, count and API
 * calls instead build an xpath-and-index locator through getXPathAndIndex and pass it to
 * AgentCommands. Several of these functions turn exceptions into a response map with status false
 * rather than throwing.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceController;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceRecord;
import com.torlelin.device.DumpThread;
import com.torlelin.device.ExtendedDeviceController;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.device.screen.Frame2;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.ImageRenderer;
import com.torlelin.image.agent.ImageRendererBuilder;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.image.locator.ElementFinder;
import com.torlelin.image.AgentCommands;
import com.torlelin.imagestudio.command.CommandRegistry;
import com.torlelin.utils.Resources;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class MObject extends AbstractTestableObject {

    /**
     * Filter used when no real filter is given; getChildren hands it to the superclass lookup
     * unchanged.
     */
    public static String EMPTY_FILTER = "<Filter/>";
    /**
     * ID of the parent testable; getParent resolves it through the helper's stored testables on
     * every call, and setParentID can replace it after construction.
     */
    private ObjectID parentID;
    /**
     * Used to fetch the Device from DeviceManager on every getDevice call, and also passed to the
     * child finder and the object ID builder.
     */
    private final String deviceName;
    /**
     * Copied into the generated object ID; getProperties reloads from the device on every call
     * when that ID's source is FROM_DESCRIPTION.
     */
    private final ObjectID.InitSource initSource;

    /**
     * Returns child elements matching an XML filter. A null filter or "<Element/>" goes straight
     * to the superclass with EMPTY_FILTER. Any other filter is rewritten into element form, parsed
     * into a property set and searched for beneath this object on the same device. If parsing or
     * searching throws, the error is logged and the superclass is asked with the rewritten filter.
     */
    @Override
    public List<ITestable> getChildren(String filter) {

        if (filter == null || "<Element/>".equals(filter)) {
            filter = EMPTY_FILTER;
        } else {
            // The first replacement renames only the root tag at the start or end of the string,
            // so "<Filter/>" becomes "<Element/>" and a closing "</Filter>" becomes "</Element>".
            // The next three lowercase the attribute names Name, Value and RegExp only where each
            // is directly followed by =".
            try {
                // Convert the filter XML into the element description format
                filter = filter.replaceAll("(?<=^\\s*<)Filter|Filter(?=>\\s*$)", "Element")
                        .replaceAll("Name(?==\"*\")", "name")
                        .replaceAll("Value(?==\"*\")", "value")
                        .replaceAll("RegExp(?==\"*\")", "regExp");
                // The property set is built against MObject's own property model.
                Set<Property> propSet = TestableFactory.propSetFromElement(TestableFactory.unmarshal(filter), MObject.class);
                // The finder searches with this object as the parent on the same device.
                return new TestableFactory.TestableFinder(MObject.class, propSet, this, deviceName, null, null).find();
            } catch (Exception e) {
                log.error("Failed to find child elements", e);
            }
        }

        return super.getChildren(filter);
    }

    /**
     * The superclass receives a null first argument plus both property collections; the remaining
     * values are kept for ID generation, device lookup and parent resolution.
     */
    public MObject(Collection<Property> descPropertySet, Collection<Property> propertySet,
                   String deviceName, ObjectID parentID, ObjectID.InitSource initSource) {
        super(null, descPropertySet, propertySet);
        this.parentID = parentID;
        this.deviceName = deviceName;
        this.initSource = initSource;
    }

    /**
     * Returns the finder's xpath result: callers read element 0 as the xpath string and element 1
     * as an Integer index. A new finder is built on every call.
     */
    protected Object[] getXPathAndIndex() {
        return TestableFactory.TestableFinder.fromTestable(this).getXPath();
    }

    /**
     * Searches the device's current UI for nodes matching this object and returns the first. If
     * nothing matches, get(0) throws IndexOutOfBoundsException, which getProperties catches and
     * logs.
     */
    protected DumpNode getSearchElement() {
        List<DumpNode> dumpNodes = new ArrayList<>();
        TestableFactory.TestableFinder.fromTestable(this).searchInDevice(getDevice(), dumpNodes);
        return dumpNodes.get(0);
    }

    @Override
    public String toString() {
        // Cached runtime property entries are appended only when the cache map exists.
        return super.toString() + (cachedRuntimeProperties != null ? "[" + cachedRuntimeProperties.entrySet() + "]" : "");
    }

    /**
     * Returns values for the requested names, in the same order. The cache is reloaded from the
     * live dump node when the object ID comes from a description or when more than
     * PROPERTIES_EXPIRE_TIME has passed since cachedPropsTimeStamp. Reload errors are logged, and
     * the existing cache is then used.
     */
    @Override
    public List<Object> getProperties(String[] propNames) {

        List<Object> ret = new ArrayList<>(propNames.length);

        // The first condition does not depend on time, so objects created from a description query
        // the device on every call.
        if (getObjectID().source == ObjectID.InitSource.FROM_DESCRIPTION || (System.currentTimeMillis() - cachedPropsTimeStamp > PROPERTIES_EXPIRE_TIME)) {
            Set<Property> props = null;
            try {
                props = TestableFactory.propSetFromDumpElem(getSearchElement(), this.getClass());
                // The timestamp is set only after the search succeeds; if the search throws, the
                // timestamp stays old and the next call tries again.
                cachedPropsTimeStamp = System.currentTimeMillis();

                for (Property p : props) {
                    // New values overwrite same-named entries, while entries the dump no longer
                    // reports stay from earlier loads.
                    cachedRuntimeProperties.put(p.getName(), p.getValue());
                }
            } catch (Exception e) {
                log.error("Error while resolving runtime properties: " + Arrays.toString(propNames), e);
            }
        }

        for (String pn : propNames) {
            // Names are normalized before lookup, so "Dev X" becomes "dev_x". A name that is not
            // cached yields an empty string, not null, so callers that cast the result to Integer
            // get a ClassCastException.
            if (cachedRuntimeProperties.containsKey(pn.toLowerCase().replace(" ", "_"))) {
                Object pv = cachedRuntimeProperties.get(pn.toLowerCase().replace(" ", "_"));
                if (pv instanceof String) {
                    // NUL characters are stripped from string values only; other types are
                    // returned as stored.
                    pv = ((String) pv).replace("\0", "");
                }
                ret.add(pv);
            } else {
                ret.add("");
            }
        }
        return ret;
    }

    @Override
    protected ObjectID generateObjectID() {

        return ObjectID.getObjectIDBuilder().
                setDeviceName(deviceName).
                setIdType(ObjectID.IdType.MOBJECT).
                setInitSource(initSource).
                build();
    }

    /**
     * The device is looked up by name through the DeviceManager singleton on every call; nothing
     * is cached here.
     */
    public Device getDevice() {
        return DeviceManager.getInstance().getOrCreateDevice(deviceName);
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Returns whatever the helper currently has stored under parentID.
     */
    @Override
    public ITestable getParent() {
        return QtpAddinControllerHelper.getInstance().getStoredTestable(parentID);
    }

    /**
     * Picks a readable label from description properties: the first non-blank value among
     * identifier, accessibilitylabel, text, android_class, ios_class, wp_class, name, html_id,
     * class, type and html_tag, in that order. An explicitly set displayName wins over all of
     * them. If none is set, the label is the element type, "#" and the hash code. Blank means
     * empty after trimming, so a value of "  " is skipped.
     */
    @Override
    public String getDisplayName() {
        if (super.displayName != null) {
            return super.displayName;
        }

        if (getDescriptionProperty("identifier") != null && !getDescriptionProperty("identifier").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("identifier").getValue().toString();
        }

        if (getDescriptionProperty("accessibilitylabel") != null && !getDescriptionProperty("accessibilitylabel").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("accessibilitylabel").getValue().toString();
        }

        if (getDescriptionProperty("text") != null && !getDescriptionProperty("text").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("text").getValue().toString();
        }

        if (getDescriptionProperty("android_class") != null && !getDescriptionProperty("android_class").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("android_class").getValue().toString();
        } else if (getDescriptionProperty("ios_class") != null && !getDescriptionProperty("ios_class").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("ios_class").getValue().toString();
        } else if (getDescriptionProperty("wp_class") != null && !getDescriptionProperty("wp_class").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("wp_class").getValue().toString();
        }

        if (getDescriptionProperty("name") != null && !getDescriptionProperty("name").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("name").getValue().toString();
        }

        if (getDescriptionProperty("html_id") != null && !getDescriptionProperty("html_id").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("html_id").getValue().toString();
        }

        if (getDescriptionProperty("class") != null && !getDescriptionProperty("class").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("class").getValue().toString();
        }

        if (getDescriptionProperty("type") != null && !getDescriptionProperty("type").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("type").getValue().toString();
        }

        if (getDescriptionProperty("html_tag") != null && !getDescriptionProperty("html_tag").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("html_tag").getValue().toString();
        }

        return getElementType() + "#" + this.hashCode();
    }

    /**
     * Reads the element's bounds in device coordinates. With x 10, y 20, width 100 and height 50,
     * the corners are (10, 20) and (110, 70). Missing properties come back as empty strings, so
     * the Integer casts throw and the exception reaches the caller.
     */
    public ITestable.tagRECT getDeviceLocation() {
        List<Object> props = getProperties(new String[]{"dev_x", "dev_y", "dev_width", "dev_height"});
        Point p1 = new Point((Integer) props.get(0), (Integer) props.get(1));
        Point p2 = new Point(p1.x + (Integer) props.get(2), p1.y + (Integer) props.get(3));
        // The constructor receives both y values first, then both x values.
        return new ITestable.tagRECT(p1.y, p2.y, p1.x, p2.x);
    }


    /**
     * Computes the same bounds as getDeviceLocation, but maps both corners to screen coordinates
     * through the device surface. Any failure, including missing properties or a null screen
     * state, is logged and yields a zero-size rectangle at the origin.
     */
    @Override
    public ITestable.tagRECT getRectangle() {
        List<Object> props = getProperties(new String[]{"dev_x", "dev_y", "dev_width", "dev_height"});
        Point p1 = null;
        Point p2 = null;
        try {
            p1 = new Point((Integer) props.get(0), (Integer) props.get(1));
            p2 = new Point(p1.x + (Integer) props.get(2), p1.y + (Integer) props.get(3));

            p1 = getDevice().getScreenState().getSurface().toScreenPoint(p1);
            p2 = getDevice().getScreenState().getSurface().toScreenPoint(p2);
        } catch (Exception e) {
            log.error("Could not get real location, returnning default rectangle", e);
            p1 = new Point(0, 0);
            p2 = new Point(0, 0);
        }
        return new ITestable.tagRECT(p1.y, p2.y, p1.x, p2.x);
    }

    /**
     * Wraps the superclass command execution with reporting. Before running the command, it
     * highlights the element's device region on the surface and captures the screen; failures in
     * either step are only logged. A response with status "false" becomes an InternalException
     * carrying errorMessage. Otherwise, if both the capture and the location are available, a crop
     * of the element's region is saved.
     */
    @Override
    public Map<String, Object> execute(String command, Object[] arguments, QtpAddinControllerInterface qaddin) {

        Map<String, Object> ret;
        ITestable.tagRECT rect = null;
        Frame2 screenCap = null;

        try {
            // Location and screen are read before super.execute, so the highlight and the saved
            // image reflect the state before the command runs.
            rect = getDeviceLocation();
            // Highlighting is skipped when the device has no screen state.
            if (getDevice().getScreenState() != null) {
                getDevice().getScreenState().getSurface().setRegion(rect.toRectangle());
            }
        } catch (Exception e1) {
            log.warn("Exception while highlighting image", e1);
        }

        try {
            // A capture failure leaves screenCap null, which later skips saving the image.
            screenCap = getDevice().getScreen(false);
        } catch (Exception e1) {
            log.warn("Exception while saving report image", e1);
        }
        // The superclass runs the command whether or not highlighting and capture succeeded.
        ret = super.execute(command, arguments, qaddin);

        // The status is compared through toString, so both Boolean false and the string "false"
        // trigger the exception.
        if (ret.containsKey("status") && ret.get("status").toString().equals("false")) {

            throw new InternalException(null, (String) ret.get("errorMessage"), InternalException.OPERATION_FAILURE);
        }
        if (screenCap != null && rect != null) {
            // The image is saved only when both the capture and the location lookup above
            // succeeded.
            ImageRegion region = ImageRegion.fromRectangle(rect.toRectangle()).build();

            ImageRendererBuilder imageBuilder = ImageRenderer.builder();
            imageBuilder.setImage(region);
            // A scale of 0 turns scaling off; any other value sets both width and height to that
            // value.
            int imageScale = QtpAddinControllerHelper.imageScaleInto;
            if (imageScale != 0) {
                imageBuilder.setSize(imageScale, imageScale);
            } else {
                imageBuilder.setScaleEnabled(false);
            }
            // The absolute path of the saved file is added to the response under outFile.
            ret.put("outFile", qaddin.saveImage(screenCap, imageBuilder.build(), null, "outFile", true).getAbsolutePath());
        }
        return ret;
    }

    /**
     * Metadata for the known MObject properties, keyed by name, with each entry's value type and
     * the flag given as the third argument. It is filled once by the static block.
     */
    private static Map<String, PropertyMeta> propertiesMeta = new HashMap<>();
    private static Logger log = Logger.getLogger(MObject.class);

    static {
        // The Integer-typed entries here (index, the dev_ and abs_ coordinates, width and height)
        // match the Integer casts used by the location code.
        propertiesMeta.put("identifier", new PropertyMeta("identifier", VariantType.String, true));
        propertiesMeta.put("class", new PropertyMeta("class", VariantType.String, true));
        propertiesMeta.put("micclass", new PropertyMeta("micclass", VariantType.String, false));
        propertiesMeta.put("known_class", new PropertyMeta("known_class", VariantType.String, false));
        propertiesMeta.put("accessibilitylabel", new PropertyMeta("accessibilitylabel", VariantType.String, true));
        propertiesMeta.put("index", new PropertyMeta("index", VariantType.Integer, true));
        propertiesMeta.put("text", new PropertyMeta("text", VariantType.String, true));
        propertiesMeta.put("xpath", new PropertyMeta("xpath", VariantType.String, false));
        propertiesMeta.put("nixpath", new PropertyMeta("nixpath", VariantType.String, false));
        propertiesMeta.put("top", new PropertyMeta("top", VariantType.Boolean, false));
        propertiesMeta.put("scrollable", new PropertyMeta("scrollable", VariantType.Boolean, false));
        propertiesMeta.put("background", new PropertyMeta("background", VariantType.String, false));
        propertiesMeta.put("foreground", new PropertyMeta("foreground", VariantType.String, false));
        propertiesMeta.put("dev_x", new PropertyMeta("dev_x", VariantType.Integer, false));
        propertiesMeta.put("dev_y", new PropertyMeta("dev_y", VariantType.Integer, false));
        propertiesMeta.put("dev_width", new PropertyMeta("dev_width", VariantType.Integer, false));
        propertiesMeta.put("dev_height", new PropertyMeta("dev_height", VariantType.Integer, false));
        propertiesMeta.put("abs_x", new PropertyMeta("abs_x", VariantType.Integer, false));
        propertiesMeta.put("abs_y", new PropertyMeta("abs_y", VariantType.Integer, false));
        propertiesMeta.put("width", new PropertyMeta("width", VariantType.Integer, false));
        propertiesMeta.put("height", new PropertyMeta("height", VariantType.Integer, false));
        propertiesMeta.put("on_screen", new PropertyMeta("on_screen", VariantType.Boolean, false));
        propertiesMeta.put("enabled", new PropertyMeta("enabled", VariantType.Boolean, false));
        propertiesMeta.put("hidden", new PropertyMeta("hidden", VariantType.Boolean, false));
    }


    /**
     * Returns the raw cached value of one property, so numbers and booleans keep their types; an
     * unknown name yields an empty string. The value comes from getProperties, so the call may
     * trigger a refresh from the device.
     */
    @AbstractTestableObject.FunctionMeta(
            description = "Use this instead of GetROProperty to receive the property value as an object rather then a string.",
            returnType = VariantType.Variant)
    public Map<String, Object> GetRuntimeProperty(AgentCommands commands,
                                                  @AbstractTestableObject.ArgMeta(name = "PropName", isMandatory = true) String propName) {
        return QtpAddinControllerHelper.buildSimpleResponseMap("prop_value", getProperties(new String[]{propName}).get(0));
    }

    /**
     * Rejects a point outside the device's screen bounds with an OPERATION_FAILURE exception, so
     * gestures are not sent off screen.
     */
    protected void verifyLocation(int x, int y) {
        Point point = new Point(x, y);
        if (!getDevice().getScreenBounds().contains(point)) {
            throw new InternalException(null, "Cannot perform UI operation. Element's center is outside device screen bounds.", InternalException.OPERATION_FAILURE);
        }
    }

    /**
     * Taps at the center of the element's device rectangle, shifted by the offsets. With left 10,
     * right 110, top 20, bottom 70 and zero offsets, the tap lands at (60, 45). The shifted point
     * is checked against the screen bounds first, and the count and duration go to performSwipe
     * unchanged.
     */
    @AbstractTestableObject.FunctionMeta(
            description = "Perform UI click on the center of this element",
            returnType = VariantType.Void)
    public Map<String, Object> click(AgentCommands commands,
                                     @AbstractTestableObject.ArgMeta(name = "ClickCount", isMandatory = false, defaultValue = "1") Integer clickActivation,
                                     @AbstractTestableObject.ArgMeta(name = "ClickDuration", isMandatory = false, defaultValue = "100") Integer clickDuration,
                                     @AbstractTestableObject.ArgMeta(name = "XOffset", isMandatory = false, defaultValue = "0") Integer XOffset,
                                     @AbstractTestableObject.ArgMeta(name = "YOffset", isMandatory = false, defaultValue = "0") Integer YOffset) {

        ITestable.tagRECT rect = getDeviceLocation();
        int positionX = (rect.left + rect.right) / 2;
        int positionY = (rect.top + rect.bottom) / 2;

        verifyLocation(positionX + XOffset, positionY + YOffset);

        getDevice().performSwipe(null, -1, positionX + XOffset, positionY + YOffset, clickActivation, false, clickDuration);
        return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
    }

    /**
     * Pinches around the element center shifted by the offsets, with the given radius. The surface
     * distance measurement uses a vertical segment of length 2 × radius through the unshifted
     * center, while the device pinch uses the shifted center.
     */
    @AbstractTestableObject.FunctionMeta(
            description = "Perform UI pinch on the center of this element",
            returnType = VariantType.Void)
    public Map<String, Object> pinch(AgentCommands commands,
                                     @AbstractTestableObject.ArgMeta(name = "In", isMandatory = true) Boolean isInward,
                                     @AbstractTestableObject.ArgMeta(name = "Radius", isMandatory = true) Integer radius,
                                     @AbstractTestableObject.ArgMeta(name = "XOffset", isMandatory = false, defaultValue = "0") Integer XOffset,
                                     @AbstractTestableObject.ArgMeta(name = "YOffset", isMandatory = false, defaultValue = "0") Integer YOffset) {

        ITestable.tagRECT rect = getDeviceLocation();
        int positionX = (rect.left + rect.right) / 2;
        int positionY = (rect.top + rect.bottom) / 2;

        verifyLocation(positionX + XOffset, positionY + YOffset);

        Point from = new Point(positionX, positionY - radius);
        Point to = new Point(positionX, positionY + radius);

        getDevice().getScreenState().getSurface().measureDistance(from, to, true, isInward);

        getDevice().pinch(isInward, positionX + XOffset, positionY + YOffset, radius, false);
        return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
    }

    /**
     * Swipes from the element center over half its height for Up and Down, or half its width for
     * Right and Left. The Offset and Time arguments are replaced: offset is recomputed per
     * direction and the time is fixed at 1500. Any other direction throws a USER_INPUT_ERROR after
     * the center has been checked.
     */
    @AbstractTestableObject.FunctionMeta(
            description = "Perform UI swipe from the center of this element in a specified direction",
            returnType = VariantType.Void)
    public Map<String, Object> swipe(AgentCommands commands,
                                     @AbstractTestableObject.ArgMeta(name = "Direction", isMandatory = true) String direction,
                                     @AbstractTestableObject.ArgMeta(name = "_UNUSED_Offset", isMandatory = false, defaultValue = "0") Integer offset,
                                     @AbstractTestableObject.ArgMeta(name = "_UNUSED_Time", isMandatory = false, defaultValue = "1500") Integer swipeTime) {


        ITestable.tagRECT rect = getDeviceLocation();
        int positionX = (rect.left + rect.right) / 2;
        int positionY = (rect.top + rect.bottom) / 2;
        verifyLocation(positionX, positionY);

        swipeTime = 1500;

        Point devStart = new Point();
        Point devEnd = new Point();

        // Lowercasing lets "Up", "UP" and "up" select the same case; a null direction throws
        // NullPointerException here.
        switch (direction.toLowerCase()) {

            case "up":
                offset = (rect.top - rect.bottom) / 2;
                devStart.x = positionX;
                devStart.y = positionY;
                devEnd.x = positionX;
                devEnd.y = positionY - offset;
                break;

            case "down":
                offset = (rect.top - rect.bottom) / 2;
                devStart.x = positionX;
                devStart.y = positionY;
                devEnd.x = positionX;
                devEnd.y = positionY + offset;
                break;

            case "right":
                offset = (rect.right - rect.left) / 2;
                devStart.x = positionX;
                devStart.y = positionY;
                devEnd.x = positionX - offset;
                devEnd.y = positionY;
                break;

            case "left":
                offset = (rect.right - rect.left) / 2;
                devStart.x = positionX;
                devStart.y = positionY;
                devEnd.x = positionX + offset;
                devEnd.y = positionY;
                break;

            default:
                throw new InternalException(null, "Wrong direction argument. "
                        + "Use one of: 'Up', 'Down', 'Right' or 'Left'.", InternalException.USER_INPUT_ERROR);
        }

        getDevice().getScreenState().getSurface().measureDistance(devStart, devEnd, false, false);
        getDevice().drag(0, devStart.x, devStart.y, devEnd.x, devEnd.y, swipeTime);
        return QtpAddinControllerHelper.buildSimpleResponseMap("status", "true");
    }

    /**
     * Drags this element onto another element's center, locating both by xpath and index. The drag
     * start delay is overridden only when StartDelay is non-null and is restored in finally, so a
     * failing drag does not leave the new delay behind. Exceptions become a response with status
     * "false" and the exception's class and message under errorMessage.
     */
    @AbstractTestableObject.FunctionMeta(
            description = "Perform UI dragging from the center of this element to the center of the element passed as argument",
            returnType = VariantType.Void)
    public Map<String, Object> dragDrop(AgentCommands commands,
                                        @AbstractTestableObject.ArgMeta(name = "DestinationObject", isMandatory = true) MObject destinationObject,
                                        @AbstractTestableObject.ArgMeta(name = "StartDelay", isMandatory = false, defaultValue = "1500") Integer dragStartDelay,
                                        @AbstractTestableObject.ArgMeta(name = "DragTime", isMandatory = false, defaultValue = "1500") Integer swipeTime) {

        Map<String, Object> response = null;
        int oldDelay = commands.getDragStartDelay();
        try {
            if (dragStartDelay != null) {
                commands.setDragStartDelay(dragStartDelay);
            }
            // getXPathAndIndex runs twice for each element, building a new finder each time; each
            // locator string is "xpath=" followed by the xpath.
            return (Map<String, Object>) commands.dragDrop("NATIVE", "xpath=" + getXPathAndIndex()[0], (Integer) getXPathAndIndex()[1], "xpath=" + destinationObject.getXPathAndIndex()[0], (Integer) destinationObject.getXPathAndIndex()[1], swipeTime);
        } catch (Exception e) {
            response = new HashMap<>();
            response.put("status", "false");
            response.put("retKey", "errorMessage");
            response.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
            return response;
        } finally {

            commands.setDragStartDelay(oldDelay);
            if (response != null && response.containsKey("erroMessage") && response.get("erroMessage") != null && !"".equals(response.get("erroMessage"))) {

                response.put("status", "false");
                response.put("retKey", "erroMessage");
            }
        }
    }


    /**
     * Drags this element by XOffset and YOffset pixels from its xpath locator. The temporary start
     * delay and the error response work as in dragDrop.
     */
    @AbstractTestableObject.FunctionMeta(
            description = "Perform UI drag with specified offset in X and Y pixel coordinates",
            returnType = VariantType.Void)
    public Map<String, Object> drag(AgentCommands commands,
                                    @AbstractTestableObject.ArgMeta(name = "XOffset", isMandatory = true) Integer XOffset,
                                    @AbstractTestableObject.ArgMeta(name = "YOffset", isMandatory = true) Integer YOffset,
                                    @AbstractTestableObject.ArgMeta(name = "StartDelay", isMandatory = false, defaultValue = "1500") Integer dragStartDelay,
                                    @AbstractTestableObject.ArgMeta(name = "DragDuration", isMandatory = false, defaultValue = "2000") Integer dragDuration) {

        Map<String, Object> response = null;
        int oldDelay = commands.getDragStartDelay();
        try {
            if (dragStartDelay != null) {
                commands.setDragStartDelay(dragStartDelay);
            }
            return (Map<String, Object>) commands.drag("NATIVE", "xpath=" + getXPathAndIndex()[0], (Integer) getXPathAndIndex()[1], XOffset, YOffset, dragDuration);
        } catch (Exception e) {
            response = new HashMap<>();
            response.put("status", "false");
            response.put("retKey", "errorMessage");
            response.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
            return response;
        } finally {

            commands.setDragStartDelay(oldDelay);
            if (response != null && response.containsKey("erroMessage") && response.get("erroMessage") != null && !"".equals(response.get("erroMessage"))) {
                response.put("status", "false");
                response.put("retKey", "erroMessage");
            }
        }
    }

    /**
     * Still callable but hidden; every call throws a USER_INPUT_ERROR pointing to Exist, and the
     * timeout is ignored.
     */
    @AbstractTestableObject.FunctionMeta(
            description = "Verify the existance of this element on the device",
            returnType = VariantType.Boolean,
            hide = true)
    public Map<String, Object> isExist(AgentCommands commands,
                                       @AbstractTestableObject.ArgMeta(name = "Timeout", isMandatory = false, defaultValue = "10") Integer timeout) {
        throw new InternalException(null, "Obsolete function. Please use 'Exist' instead.", InternalException.USER_INPUT_ERROR);
    }

    /**
     * Asks commands to select the element in a list, choosing the locator from description
     * properties in this order: text; identifier as id when the UI handler is a DeviceController;
     * identifier as accessibilityIdentifier when it is an ExtendedDeviceController; then
     * accessibilitylabel for an ExtendedDeviceController. Only String values qualify. If none
     * applies, the thrown exception is caught and returned as an error response.
     */
    @AbstractTestableObject.FunctionMeta(
            description = "Make this element visible on it's container",
            returnType = VariantType.Void,
            hide = true)
    public Map<String, Object> scrollIntoView(AgentCommands commands) {
        log.info("ScrollIntoView is deprecated for native elements");
        Map<String, Object> response = null;

        try {
            // Index defaults to 0 when the index property is missing or not an integer; the
            // failure is logged and the lookup continues.
            int index = 0;
            try {
                index = Integer.valueOf(getDescriptionProperty("index").getValue().toString());
            } catch (Exception e) {
                log.error("Can't parse int", e);
            }
            if (getDescriptionProperty("text") != null && getDescriptionProperty("text").getValue() instanceof String) {
                response = (Map<String, Object>) commands.elementListSelect(null, "text=" + getDescriptionProperty("text").getValue().toString(), index, false);
                return response;
            } else if (getDescriptionProperty("identifier") != null && getDescriptionProperty("identifier").getValue() instanceof String && commands.getUiHandler() instanceof DeviceController) {
                response = (Map<String, Object>) commands.elementListSelect(null, "id=" + getDescriptionProperty("identifier").getValue().toString(), index, false);
                return response;
            } else if (getDescriptionProperty("identifier") != null && getDescriptionProperty("identifier").getValue() instanceof String && commands.getUiHandler() instanceof ExtendedDeviceController) {
                response = (Map<String, Object>) commands.elementListSelect(null, "accessibilityIdentifier=" + getDescriptionProperty("identifier").getValue().toString(), index, false);
                return response;
            } else if (getDescriptionProperty("accessibilitylabel") != null && getDescriptionProperty("accessibilitylabel").getValue() instanceof String && commands.getUiHandler() instanceof ExtendedDeviceController) {
                response = (Map<String, Object>) commands.elementListSelect(null, "accessibilityLabel=" + getDescriptionProperty("accessibilitylabel").getValue().toString(), index, false);
                return response;
            }

            throw new InternalException(null, "Currently only supported for elements with one of the following properties: text, identifier or accessibilitylabel.", InternalException.USER_INPUT_ERROR);

        } catch (Exception e) {
            response = new HashMap<>();
            response.put("status", "false");
            response.put("retKey", "errorMessage");
            response.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
            return response;
        } finally {

            if (response != null && response.containsKey("erroMessage") && response.get("erroMessage") != null && !"".equals(response.get("erroMessage"))) {
                response.put("status", "false");
                response.put("retKey", "erroMessage");
            }
        }
    }

    /**
     * Counts the nodes matching this element's xpath in the focused device's latest dump. It waits
     * for a dump record using the controller's overdue time and timeout, and fails with a resource
     * message if no record arrives.
     */
    @AbstractTestableObject.FunctionMeta(
            description = "Count the times this element exists in the focused container (Device or Web view)",
            returnType = VariantType.Integer)
    public Map<String, Object> count(AgentCommands commands) {

        Map<String, Object> response = null;

        try {
            // The assert runs only with assertions enabled; otherwise a non-controller commands
            // object fails at the cast. Either error is returned as an error response.
            assert commands instanceof QtpAddinControllerInterface;
            QtpAddinControllerInterface qAddinController = (QtpAddinControllerInterface) commands;

            // A session that is not a DumpThread fails at this cast and also ends as an error
            // response.
            DumpThread session = (DumpThread) qAddinController.getFocusedDevice().getSession();
            DeviceRecord record = session.waitForRecord(qAddinController.getDumpOverdueTime(), qAddinController.getDumpTimeout());
            if (record == null) {
                throw new Exception(Resources.getString("uft.addin.DumpNotFound.error.message", qAddinController.getFocusedDevice()));
            }

            // Only the xpath is used here, not the index; the length of the returned array is the
            // count.
            DumpNode[] dumpNodes = ElementFinder.getInstance().findArray((String) getXPathAndIndex()[0], record.dump, true, false);

            response = new HashMap<>();
            response.put("status", "true");
            response.put("retKey", "count");
            response.put("count", dumpNodes.length);
            return response;
        } catch (Exception e) {
            response = new HashMap<>();
            response.put("status", "false");
            response.put("retKey", "errorMessage");
            response.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
            return response;
        } finally {
            if (response != null && response.containsKey("erroMessage") && response.get("erroMessage") != null && !"".equals(response.get("erroMessage"))) {
                response.put("status", "false");
                response.put("retKey", "erroMessage");
            }
        }
    }

    /**
     * Runs a native API script against this element, located by xpath and index. It then sets
     * retKey to the name registered for the runNativeAPICall command. Any exception becomes an
     * error response.
     */
    @AbstractTestableObject.FunctionMeta(
            description = "Run OS native API script on this object",
            returnType = VariantType.Variant)
    public Map<String, Object> APICall(AgentCommands commands,
                                       @AbstractTestableObject.ArgMeta(name = "Script", isMandatory = true) String value) {

        Map<String, Object> response = null;
        try {

            Object[] objectIDArr = getXPathAndIndex();
            response = (Map<String, Object>) commands.runNativeAPICall("NATIVE", "xpath=" + objectIDArr[0], (Integer) objectIDArr[1], value);
            response.put("retKey", CommandRegistry.getInstance().getCommand("runNativeAPICall").getName());
            return response;
        } catch (Exception e) {
            response = new HashMap<>();
            response.put("status", "false");
            response.put("retKey", "errorMessage");
            response.put("errorMessage", e.getClass().getSimpleName() + ":" + e.getMessage());
            return response;
        } finally {

            if (response != null && response.containsKey("erroMessage") && response.get("erroMessage") != null && !"".equals(response.get("erroMessage"))) {
                response.put("status", "false");
                response.put("retKey", "erroMessage");
            }
        }
    }

    /**
     * Changes which stored testable getParent returns.
     */
    public void setParentID(ObjectID parentID) {
        this.parentID = parentID;
    }


    /**
     * Builds a class-based locator from the class of the live node and that node's position among
     * same-class nodes found from its next sibling. Nodes are compared by identity, so if the node
     * is not in the array the index stays 0. An empty device search in getSearchElement throws
     * before any of this runs.
     */
    public Object[] getLocator() {
        DumpNode handledNode = null;
        int index = 0;
        handledNode = getSearchElement();
        String classProp = handledNode.getPropertyValue("class");
        // The class value is inserted into the xpath as is, inside single quotes.
        DumpNode[] dumpNodes = ElementFinder.getInstance().findArray("//*[@class='" + classProp + "']", handledNode.getNextSibling(), false, true);
        for (int i = 0; i < dumpNodes.length; ++i) {
            if (handledNode == dumpNodes[i]) {
                index = i;
                break;

            }
        }
        return new Object[]{"class=" + classProp, index};

    }
}
