/*
 * Describes a UI element that can be located in several ways: by image items, by OCR text, by
 * native per-device locators (an attribute name plus an xpath value) and by hybrid web locators.
 * ImageIdentifier reads the isImageEnabled, isOcrEnabled, isNative* and isHybridEnabled flags to
 * decide which searches to start. NativeIdentifyTask builds its query from getAttributeName and
 * getXpath, and FileImageItem falls back to getName when it has no name of its own. The DeviceType
 * here comes from com.torlelin.device and is a different type from the one ImageItem reports as
 * its originator.
 */
package com.torlelin.image;

import com.torlelin.device.DeviceType;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

public interface ComplexObject extends ObjectSource {
    String getName();

    /**
     * NativeIdentifyTask joins this name and the xpath value as "name=value" to form the native
     * query for the device.
     */
    String getAttributeName(DeviceType device);

    /**
     * The value may carry an "xpath=" prefix; NativeIdentifyTask strips it before use, so both
     * forms work there.
     */
    String getXpath(DeviceType device);

    boolean isMatch(String string, boolean caseSensitive, boolean regEx);

    boolean setName(String name, boolean valid, boolean saved);

    boolean applyName(String name, boolean valid, boolean saved);
    /**
     * Image items whose getComplexObject should lead back to this element; FileImageItem.copyFor
     * sets that link on each copy it makes.
     */
    ArrayList<ImageItem> getElements();

    void setEnabled(boolean b);

    void setClassName(String src);

    void setText(String src);

    void setResourceId(String src);

    void setRequired(boolean b);

    void setContentDescription(String src);

    void setAttributeFor(String attribute, DeviceType device);

    void setHint(String src);

    void setKey(String src);

    void setTag(String src);

    void setPlaceholder(String src);

    void setHref(String src);

    void setValue(String src);

    void setTitle(String src);

    void setLabel(String src);

    void setAltText(String src);

    boolean supportsDevice(DeviceType device);

    void setAccessibilityId(String src);

    void setPackageName(String packageName);

    void setEditable(boolean b);

    void setXpathFor(String src, DeviceType device);

    void setActivityName(String packageName);

    void setClickable(boolean b);

    void setVisible(boolean b);

    boolean isVisible();

    void setParentName(String parentName);

    void setAlias(String src);

    void setAttribute(String attribute, String src);

    String getClassName();

    String getText();

    String getResourceId();

    String getContentDescription();

    String getHint();

    String getTag();

    String getPlaceholder();

    String getHref();

    String getValue();

    String getTitle();

    String getLabel();

    String getAltText();

    String getAccessibilityId();

    String getPackageName();

    String getActivityName();

    String getParentName();

    String getAlias();

    int getId();

    int getOrder();

    BufferedImage createImage(Color color);

    /**
     * ImageIdentifier starts an OCR search only when this is true and a screenshot region was
     * given.
     */
    boolean isOcrEnabled();

    /** The OCR search of the element: the text sought, case-insensitive and color-filter flags, the text color (Integer.MAX_VALUE: none) and its tolerance. */
    String getOcrLocators();

    boolean getOcrText();

    boolean getOcrThreshold();

    int getOcrColor();

    int getOcrTolerance();

    String getPrefix();

    /**
     * ImageIdentifier pairs each native flag with device types: Android with ANDROID, iOS with IOS
     * or IOS_APP, Bb with BB, and Wp with WP8.
     */
    boolean isNativeAndroid();

    String getSuffix();

    String getKind();

    boolean isNativeIos();

    String getStyle();

    boolean isNativeBb();

    String getType();

    String getKey();
    String getGroup();

    boolean isNativeWp();

    String getOwner();
    String getSource();

    /**
     * ImageIdentifier runs a hybrid search only on ANDROID, IOS, IOS_APP and WP8 devices.
     */
    boolean isHybridEnabled();

    String getScope();

    String getIdentifier();

    ImageItem getImageItem();

    ComplexObject getParent();

    boolean isHidden();

    int getOffsetX();

    int getOffsetY();

    /**
     * ImageIdentifier runs an image search only when this is true and a screenshot region was
     * given.
     */
    boolean isImageEnabled();

    void setOffsetX(int offset);

    boolean isMultiple();

    boolean isAbsolute();

    boolean isRelative();

    void setPrefix(String prefix);

    void setSelectable(boolean b);

    void setOffsetY(int offset);

    void setHidden(boolean b);

    void setOptional(boolean b);

    String transformName(String name);

    void setSuffix(String suffix);

    void setKind(String kind);

    void setStyle(String style);

    void setType(String type);
    int getDepth();


    void setDepth(int i);

    void prepare();

    ComplexObject merge(ComplexObject o);

    void setElements(ArrayList<ImageItem> list);

    void setId(int i);

    void setMultiple(boolean b);

    void setAbsolute(boolean b);

    void setGroup(String src);

    void setOwner(String src);

    void setSource(String src);

    void setScope(String src);
    void setIdentifier(String identifier);

    void setDescription(String description);
    void setNote(String note);

    void setLocale(String locale);

    void setProperties(Map<String, String> props);

    String getFileName(DeviceType device);

    boolean matches(Object key);

    String getNativeKey(DeviceType device);

    String getNativeValue(DeviceType device);

    boolean hasNativeValue(DeviceType device);

    String getWebKey();

    String getWebValue();

    boolean hasWebValue();

    boolean isNative();

    /** The native locator of the element on the device, as "key=value". */
    String getElementName(DeviceType device);

    /**
     * These defaults are aliases that forward to abstract methods. Overriding an alias instead of
     * the method it forwards to makes the two names disagree, so implementations should override
     * the abstract method.
     */
    default String getNativeLocatorType(DeviceType device) {
        return getNativeKey(device);
    }

    default String getNativeLocatorValue(DeviceType device) {
        return getNativeValue(device);
    }

    default boolean hasNativeValues(DeviceType device) {
        return hasNativeValue(device);
    }

    default String getWebProperty() {
        return getWebKey();
    }

    default boolean isHybrid() {
        return isHybridEnabled();
    }

    /**
     * Returns the same hybrid flag as isHybrid; there is no separate web flag behind it.
     */
    default boolean isWeb() {
        return isHybridEnabled();
    }

    default boolean supports(DeviceType device) {
        return supportsDevice(device);
    }
}
