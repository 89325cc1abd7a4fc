package com.torlelin.image;

import com.torlelin.device.DeviceType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An element of a zone: its name, its images (templates searched for on the screen) and its locator
 * properties per platform (android, ios, bb, wp, web), stored as "platform.attribute" keys. It is
 * written to the zone file as an obj element whose attributes are the properties, with one image
 * child per template.
 */
public class ElementRecord extends NamedNode implements ComplexObject {
	/**
	 * Written as the version attribute of every obj element; fromElement drops it on read without
	 * checking its value.
	 */
	static final String VERSION = "1";

	/**
	 * Insertion order is kept, and writeTo emits the properties as attributes in that order. Keys
	 * are either "platform.attribute" (e.g. "android.locatorBy") or plain names such as "text".
	 */
	private final LinkedHashMap<String, String> props = new LinkedHashMap<String, String>();
	private ArrayList<ImageItem> elements = new ArrayList<ImageItem>();
	/**
	 * Kept apart from the image list: isImageEnabled needs both this flag and at least one image.
	 */
	private boolean imageAvailable = true;

	public ElementRecord() {
	}

	public ElementRecord(ImageItem item) {
		setImageItem(item);
	}

	private String get(String key) {
		return props.get(key);
	}

	/**
	 * A null value removes the key, so "unset" and "set to null" are the same state and writeTo
	 * never sees a null value.
	 */
	private void put(String key, String value) {
		if (value == null) {
			props.remove(key);
		} else {
			props.put(key, value);
		}
	}

	private int getInt(String key) {
		String v = props.get(key);
		// An absent or empty value reads as 0; any other non-numeric text throws
		// NumberFormatException.
		return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
	}

	private boolean isDefined(String platform) {
		// Only the text "true", in any case, counts; an absent key reads as false.
		return Boolean.parseBoolean(get(platform + ".defined"));
	}

	private void setDefined(String platform, boolean b) {
		put(platform + ".defined", Boolean.toString(b));
	}

	/** The key prefix of a device type's properties. */
	static String platformOf(DeviceType device) {
		// Null and any type not listed share the "web" keys. IOS and IOS_APP share "ios", so a
		// locator set for one is seen by the other.
		if (device == null) {
			return "web";
		}
		switch (device) {
		case ANDROID:
			return "android";
		case IOS:
		case IOS_APP:
			return "ios";
		case BB:
			return "bb";
		case WP8:
			return "wp";
		default:
			return "web";
		}
	}

	// ---- names

	/**
	 * Sets the name; an invalid name is turned into an identifier first unless sanitized is set, and
	 * a name still invalid is refused (false).
	 */
	public boolean setName(String name, boolean valid, boolean saved, boolean sanitized) {
		// With sanitized set the name is not converted, only validated.
		if (!sanitized && !isValidName(name)) {
			name = toIdentifier(name);
		}
		// Checked again because the converted or given name may still be invalid; on refusal the
		// previous name stays.
		if (!isValidName(name)) {
			return false;
		}
		this.name = name;
		return true;
	}

	public boolean setName(String name, boolean valid, boolean saved) {
		return setName(name, valid, saved, false);
	}

	public void setName(String name) {
		// The result is dropped here, so a refused name leaves the old one in place without
		// notice.
		setName(name, true, false, false);
	}

	/** Sets the name as given; false when it is not a valid element name. */
	public boolean applyName(String name, boolean valid, boolean saved) {
		return setName(name, valid, saved, true);
	}

	public boolean assignName(String name, boolean valid, boolean saved) {
		return applyName(name, valid, saved);
	}

	@Override
	public String transformName(String name) {
		String prefix = getPrefix(), suffix = getSuffix();
		// A missing prefix or suffix counts as empty; e.g. prefix "btn", no suffix and name "Ok"
		// give "btnOk".
		return (prefix == null ? "" : prefix) + name + (suffix == null ? "" : suffix);
	}

	@Override
	public boolean isMatch(String string, boolean caseSensitive, boolean regEx) {
		// A null name or null search string never matches, whatever the flags.
		if (name == null || string == null) {
			return false;
		}
		if (regEx) {
			// The pattern must match the whole name, not a part; an invalid pattern throws
			// PatternSyntaxException.
			return Pattern.compile(string, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE).matcher(name).matches();
		}
		return caseSensitive ? name.equals(string) : name.equalsIgnoreCase(string);
	}

	@Override
	public boolean matches(Object key) {
		// Matches the same instance or a String equal to the name, case-sensitively; any other key
		// type gives false.
		return key == this || (key instanceof String && key.equals(name));
	}

	// ---- images

	@Override
	public ArrayList<ImageItem> getElements() {
		// This is the live list; items added through it skip addImage and so get no owner set.
		return elements;
	}

	@Override
	public void setElements(ArrayList<ImageItem> list) {
		// The given list itself is kept, not copied, and every item in it is re-owned by this
		// element; null becomes an empty list.
		elements = list == null ? new ArrayList<ImageItem>() : list;
		for (ImageItem item : elements) {
			item.setComplexObject(this);
		}
	}

	public void addImage(ImageItem item) {
		item.setComplexObject(this);
		elements.add(item);
	}

	/** Makes item the element's only image. */
	public void setImageItem(ImageItem item) {
		// All earlier images are dropped first; a null item leaves the element with no image and
		// the flag off.
		elements.clear();
		if (item != null) {
			addImage(item);
		}
		imageAvailable = item != null;
	}

	@Override
	public ImageItem getImageItem() {
		// The first image counts as the main one for the file name, the bordered image and this
		// getter.
		return elements.isEmpty() ? null : elements.get(0);
	}

	public void setImageAvailable(boolean imageAvailable) {
		this.imageAvailable = imageAvailable;
	}

	@Override
	public boolean isImageEnabled() {
		return imageAvailable && !elements.isEmpty();
	}

	@Override
	public String getFileName(DeviceType device) {
		ImageItem item = getImageItem();
		// Only the first image's file name is used; null when there is no image or it has no file.
		return item == null || item.getFile() == null ? null : item.getFile().getName();
	}

	/** The first image with a border of the given colour, or null when the element has no image. */
	@Override
	public BufferedImage createImage(Color color) {
		ImageItem item = getImageItem();
		if (item == null || item.getImage() == null) {
			return null;
		}
		// The border is drawn on a copy so the stored template stays unmarked. The rectangle is
		// inset by one so it lies inside: for a 40x20 image it runs from (0,0) to (39,19).
		BufferedImage img = ImageUtils.cloneImage(item.getImage());
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
		g.dispose();
		return img;
	}

	/** Computes the search keys of the images before a search. */
	@Override
	public void prepare() {
		for (ImageItem item : elements) {
			// Called only for its effect; the result is discarded.
			item.getRecognitionResult();
		}
	}

	/** Takes over the other element's images and the properties it sets. */
	@Override
	public ComplexObject merge(ComplexObject o) {
		// Images are copied for this owner rather than moved, so the other element keeps its own.
		// The name is not taken over.
		for (ImageItem item : o.getElements()) {
			addImage(item.copyFor(this));
		}
		if (o instanceof ElementRecord) {
			// Properties of the other element replace same-named ones here; keys set only here are
			// kept.
			props.putAll(((ElementRecord) o).props);
		}
		return this;
	}

	@Override
	public List<ComplexObject> getObjects() {
		// An element is its own single object and has no parent.
		return Collections.<ComplexObject>singletonList(this);
	}

	@Override
	public ComplexObject getParent() {
		return null;
	}

	// ---- platform locators

	@Override
	public String getAttributeName(DeviceType device) {
		// Same key as getLocatorBy, so setAttributeFor and setLocatorBy write one value.
		return get(platformOf(device) + ".locatorBy");
	}

	@Override
	public void setAttributeFor(String attribute, DeviceType device) {
		put(platformOf(device) + ".locatorBy", attribute);
	}

	@Override
	public String getXpath(DeviceType device) {
		return get(platformOf(device) + ".xpath");
	}

	@Override
	public void setXpathFor(String src, DeviceType device) {
		put(platformOf(device) + ".xpath", src);
	}

	@Override
	public boolean supportsDevice(DeviceType device) {
		// Reads only the platform's defined flag, not whether a locator is set.
		return isDefined(platformOf(device));
	}

	public String getLocatorBy(DeviceType device) {
		return get(platformOf(device) + ".locatorBy");
	}

	public void setLocatorBy(String by, DeviceType device) {
		put(platformOf(device) + ".locatorBy", by);
	}

	public void setLocatorValue(String value, DeviceType device) {
		put(platformOf(device) + ".locatorValue", value);
	}

	public String getPropertyName(DeviceType device) {
		return getLocatorBy(device);
	}

	public void setPropertyName(String by, DeviceType device) {
		setLocatorBy(by, device);
	}

	public String getPropertyValue(DeviceType device) {
		return get(platformOf(device) + ".locatorValue");
	}

	public void setPropertyValue(String value, DeviceType device) {
		setLocatorValue(value, device);
	}

	public void setWebProperty(String type, String value) {
		// The type is used raw as the key suffix: setWebProperty("xpath", v) writes "web.xpath",
		// which getXpath(null) then reads.
		put("web." + type, value);
	}

	public void addWebProperty(String type, String value) {
		setWebProperty(type, value);
	}

	@Override
	public String getNativeKey(DeviceType device) {
		return getLocatorBy(device);
	}

	@Override
	public String getNativeValue(DeviceType device) {
		return getPropertyValue(device);
	}

	@Override
	public boolean hasNativeValue(DeviceType device) {
		return getNativeValue(device) != null;
	}

	@Override
	public String getWebKey() {
		return get("web.locatorBy");
	}

	@Override
	public String getWebValue() {
		return get("web.locatorValue");
	}

	@Override
	public boolean hasWebValue() {
		return getWebValue() != null;
	}

	@Override
	public boolean isNative() {
		// Web is not counted: an element defined only for web is not native.
		return isNativeAndroid() || isNativeIos() || isNativeBb() || isNativeWp();
	}

	/** A native value holding "=" is a whole locator; otherwise key=value. */
	@Override
	public String getElementName(DeviceType device) {
		String value = getNativeValue(device);
		// A value holding "=" is returned as is; e.g. key "id" and value "ok" give "id=ok", while
		// "name=ok" stays "name=ok".
		if (value == null || value.contains("=")) {
			return value;
		}
		return getNativeKey(device) + "=" + value;
	}

	@Override
	public void setAttribute(String attribute, String src) {
		// The attribute is the full key; no platform prefix is added.
		put(attribute, src);
	}

	@Override
	public void setProperties(Map<String, String> map) {
		// Null values remove their keys; new keys are added in the map's iteration order.
		for (Map.Entry<String, String> e : map.entrySet()) {
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public boolean isNativeAndroid() {
		return isDefined("android");
	}

	@Override
	public boolean isNativeIos() {
		return isDefined("ios");
	}

	@Override
	public boolean isNativeBb() {
		return isDefined("bb");
	}

	@Override
	public boolean isNativeWp() {
		return isDefined("wp");
	}

	@Override
	public boolean isHybridEnabled() {
		return isDefined("web");
	}

	@Override
	public boolean isOcrEnabled() {
		// All OCR flags read false when absent.
		return Boolean.parseBoolean(get("ocr"));
	}

	@Override
	public String getOcrLocators() {
		return get("ocr.text");
	}

	@Override
	public boolean getOcrText() {
		// Reads the ocr.caseInsensitive flag.
		return Boolean.parseBoolean(get("ocr.caseInsensitive"));
	}

	@Override
	public boolean getOcrThreshold() {
		// Reads the ocr.filterColors flag.
		return Boolean.parseBoolean(get("ocr.filterColors"));
	}

	@Override
	public int getOcrColor() {
		String v = get("ocr.color");
		// Absent or empty gives Integer.MAX_VALUE. Otherwise the text is plain hex without "#" or
		// "0x": "ff0000" gives 16711680, while a prefix throws NumberFormatException.
		return v == null || v.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(v, 16);
	}

	@Override
	public int getOcrTolerance() {
		return getInt("ocr.tolerance");
	}

	@Override
	public boolean isRelative() {
		// Relative whenever "absolute" is not "true", including when it is absent.
		return !isAbsolute();
	}

	// ---- zone file

	/** Reads an obj element of a zone file; image paths are relative to folder. */
	public static ElementRecord fromElement(Element e, File folder) {
		ElementRecord rec = new ElementRecord();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			// "name" goes to the field and "version" is dropped; every other attribute becomes a
			// property, so a read then write keeps them.
			if (a.getNodeName().equals("name")) {
				rec.name = a.getNodeValue();
			} else if (!a.getNodeName().equals("version")) {
				rec.props.put(a.getNodeName(), a.getNodeValue());
			}
		}
		NodeList children = e.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node c = children.item(i);
			// Only direct image children are read; text nodes and other elements are ignored.
			if (c instanceof Element && c.getNodeName().equals("image")) {
				rec.addImage(FileImageItem.fromElement((Element) c, folder));
			}
		}
		return rec;
	}

	/** Appends this element to parent as an obj element, with image paths relative to folder. */
	public void writeTo(Element parent, Document doc, File folder) {
		Element obj = doc.createElement("obj");
		obj.setAttribute("version", VERSION);
		if (name != null) {
			obj.setAttribute("name", name);
		}
		// Properties are written after name and version, so a property keyed "name" or "version"
		// would replace those attributes. Keys become attribute names as they are, so each must be
		// a valid XML name or the DOM throws.
		for (Map.Entry<String, String> p : props.entrySet()) {
			obj.setAttribute(p.getKey(), p.getValue());
		}
		for (ImageItem item : elements) {
			// Images without a file are not written and so are gone once the zone file is
			// reloaded.
			if (item.getFile() == null) {
				continue;
			}
			Element img = doc.createElement("image");
			// The path is relative to folder, with '/' separators on every platform; e.g. folder
			// /z and file /z/img/a.png give "img/a.png".
			img.setAttribute("file", folder.toPath().relativize(item.getFile().toPath()).toString().replace(File.separatorChar, '/'));
			img.setAttribute("scanner", item.getScanner().getName());
			// Hex without prefix, e.g. 0xff0000 gives "ff0000"; a value with the top bit set gives
			// eight digits.
			img.setAttribute("mainColor", Integer.toHexString(item.getMainColor()));
			img.setAttribute("similarity", Integer.toString(item.getSimilarity()));
			img.setAttribute("min", Integer.toString(item.getMin()));
			img.setAttribute("max", Integer.toString(item.getMax()));
			img.setAttribute("jump", Integer.toString(item.getJump()));
			obj.appendChild(img);
		}
		parent.appendChild(obj);
	}

	@Override
	public String toString() {
		// May be null when no name has been set.
		return name;
	}

	// ---- properties (generic, then per platform)

	@Override
	public String getClassName() {
		return get("className");
	}

	@Override
	public void setClassName(String value) {
		put("className", value);
	}

	@Override
	public String getText() {
		return get("text");
	}

	@Override
	public void setText(String value) {
		put("text", value);
	}

	@Override
	public String getResourceId() {
		return get("resourceId");
	}

	@Override
	public void setResourceId(String value) {
		put("resourceId", value);
	}

	@Override
	public String getContentDescription() {
		return get("contentDescription");
	}

	@Override
	public void setContentDescription(String value) {
		put("contentDescription", value);
	}

	@Override
	public String getHint() {
		return get("hint");
	}

	@Override
	public void setHint(String value) {
		put("hint", value);
	}

	@Override
	public String getKey() {
		return get("key");
	}

	@Override
	public void setKey(String value) {
		put("key", value);
	}

	@Override
	public String getTag() {
		return get("tag");
	}

	@Override
	public void setTag(String value) {
		put("tag", value);
	}

	@Override
	public String getPlaceholder() {
		return get("placeholder");
	}

	@Override
	public void setPlaceholder(String value) {
		put("placeholder", value);
	}

	@Override
	public String getHref() {
		return get("href");
	}

	@Override
	public void setHref(String value) {
		put("href", value);
	}

	@Override
	public String getValue() {
		return get("value");
	}

	@Override
	public void setValue(String value) {
		put("value", value);
	}

	@Override
	public String getTitle() {
		return get("title");
	}

	@Override
	public void setTitle(String value) {
		put("title", value);
	}

	@Override
	public String getLabel() {
		return get("label");
	}

	@Override
	public void setLabel(String value) {
		put("label", value);
	}

	@Override
	public String getAltText() {
		return get("altText");
	}

	@Override
	public void setAltText(String value) {
		put("altText", value);
	}

	@Override
	public String getAccessibilityId() {
		return get("accessibilityId");
	}

	@Override
	public void setAccessibilityId(String value) {
		put("accessibilityId", value);
	}

	@Override
	public String getPackageName() {
		return get("packageName");
	}

	@Override
	public void setPackageName(String value) {
		put("packageName", value);
	}

	@Override
	public String getActivityName() {
		return get("activityName");
	}

	@Override
	public void setActivityName(String value) {
		put("activityName", value);
	}

	@Override
	public String getParentName() {
		return get("parentName");
	}

	@Override
	public void setParentName(String value) {
		put("parentName", value);
	}

	@Override
	public String getAlias() {
		return get("alias");
	}

	@Override
	public void setAlias(String value) {
		put("alias", value);
	}

	@Override
	public String getPrefix() {
		return get("prefix");
	}

	@Override
	public void setPrefix(String value) {
		put("prefix", value);
	}

	@Override
	public String getSuffix() {
		return get("suffix");
	}

	@Override
	public void setSuffix(String value) {
		put("suffix", value);
	}

	@Override
	public String getKind() {
		return get("kind");
	}

	@Override
	public void setKind(String value) {
		put("kind", value);
	}

	@Override
	public String getStyle() {
		return get("style");
	}

	@Override
	public void setStyle(String value) {
		put("style", value);
	}

	@Override
	public String getType() {
		return get("type");
	}

	@Override
	public void setType(String value) {
		put("type", value);
	}

	@Override
	public String getGroup() {
		return get("group");
	}

	@Override
	public void setGroup(String value) {
		put("group", value);
	}

	@Override
	public String getOwner() {
		return get("owner");
	}

	@Override
	public void setOwner(String value) {
		put("owner", value);
	}

	@Override
	public String getSource() {
		return get("source");
	}

	@Override
	public void setSource(String value) {
		put("source", value);
	}

	@Override
	public String getScope() {
		return get("scope");
	}

	@Override
	public void setScope(String value) {
		put("scope", value);
	}

	@Override
	public String getIdentifier() {
		return get("identifier");
	}

	@Override
	public void setIdentifier(String value) {
		put("identifier", value);
	}

	@Override
	public void setDescription(String value) {
		put("description", value);
	}

	@Override
	public void setNote(String value) {
		put("note", value);
	}

	@Override
	public void setLocale(String value) {
		put("locale", value);
	}

	@Override
	public void setEnabled(boolean b) {
		// Booleans are stored as "true" or "false" text and read back with Boolean.parseBoolean.
		put("enabled", Boolean.toString(b));
	}

	@Override
	public void setRequired(boolean b) {
		put("required", Boolean.toString(b));
	}

	@Override
	public void setEditable(boolean b) {
		put("editable", Boolean.toString(b));
	}

	@Override
	public void setClickable(boolean b) {
		put("clickable", Boolean.toString(b));
	}

	@Override
	public void setVisible(boolean b) {
		put("visible", Boolean.toString(b));
	}

	@Override
	public void setSelectable(boolean b) {
		put("selectable", Boolean.toString(b));
	}

	@Override
	public void setOptional(boolean b) {
		put("optional", Boolean.toString(b));
	}

	@Override
	public void setHidden(boolean b) {
		put("hidden", Boolean.toString(b));
	}

	@Override
	public void setMultiple(boolean b) {
		put("multiple", Boolean.toString(b));
	}

	@Override
	public void setAbsolute(boolean b) {
		put("absolute", Boolean.toString(b));
	}

	@Override
	public boolean isVisible() {
		return Boolean.parseBoolean(get("visible"));
	}

	@Override
	public boolean isHidden() {
		return Boolean.parseBoolean(get("hidden"));
	}

	@Override
	public boolean isMultiple() {
		return Boolean.parseBoolean(get("multiple"));
	}

	@Override
	public boolean isAbsolute() {
		return Boolean.parseBoolean(get("absolute"));
	}

	@Override
	public int getOffsetX() {
		return getInt("offsetX");
	}

	@Override
	public void setOffsetX(int value) {
		put("offsetX", Integer.toString(value));
	}

	@Override
	public int getOffsetY() {
		return getInt("offsetY");
	}

	@Override
	public void setOffsetY(int value) {
		put("offsetY", Integer.toString(value));
	}

	@Override
	public int getDepth() {
		return getInt("depth");
	}

	@Override
	public void setDepth(int value) {
		put("depth", Integer.toString(value));
	}

	@Override
	public int getId() {
		return getInt("id");
	}

	@Override
	public void setId(int value) {
		put("id", Integer.toString(value));
	}

	@Override
	public int getOrder() {
		return getInt("order");
	}

	/**
	 * Several methods below share one key: the IPhone and Ios names both use "ios.*", WindowsPhone
	 * and Wp8 both use "wp.*", and each PropertyName setter writes "locatorBy". Changing one
	 * changes what its twin reads.
	 */
	public String getAndroidClass() {
		return get("android.class");
	}

	public String getAndroidContentDescription() {
		return get("android.contentDescription");
	}

	public String getAndroidHint() {
		return get("android.hint");
	}

	public String getAndroidId() {
		return get("android.id");
	}

	public String getAndroidLocatorBy() {
		return get("android.locatorBy");
	}

	public String getAndroidLocatorValue() {
		return get("android.locatorValue");
	}

	public String getAndroidText() {
		return get("android.text");
	}

	public String getAndroidXpath() {
		return get("android.xpath");
	}

	public String getBbClass() {
		return get("bb.class");
	}

	public String getBbText() {
		return get("bb.text");
	}

	public String getIPhoneAccessibilityIdentifier() {
		return get("ios.accessibilityIdentifier");
	}

	public String getIPhoneAccessibilityLabel() {
		return get("ios.accessibilityLabel");
	}

	public String getIPhoneClass() {
		return get("ios.class");
	}

	public String getIPhoneLocatorBy() {
		return get("ios.locatorBy");
	}

	public String getIPhoneLocatorValue() {
		return get("ios.locatorValue");
	}

	public String getIPhonePlaceholder() {
		return get("ios.placeholder");
	}

	public String getIPhoneText() {
		return get("ios.text");
	}

	public String getIPhoneValue() {
		return get("ios.value");
	}

	public String getIosAccessibilityIdentifier() {
		return get("ios.accessibilityIdentifier");
	}

	public String getIosAccessibilityLabel() {
		return get("ios.accessibilityLabel");
	}

	public String getIosClass() {
		return get("ios.class");
	}

	public String getIosPlaceholder() {
		return get("ios.placeholder");
	}

	public String getIosText() {
		return get("ios.text");
	}

	public String getIosXpath() {
		return get("ios.xpath");
	}

	public String getWindowsPhoneClass() {
		return get("wp.class");
	}

	public String getWindowsPhoneContent() {
		return get("wp.content");
	}

	public String getWindowsPhoneLocatorValue() {
		return get("wp.locatorValue");
	}

	public String getWindowsPhoneName() {
		return get("wp.name");
	}

	public String getWindowsPhoneText() {
		return get("wp.text");
	}

	public String getWp8Class() {
		return get("wp.class");
	}

	public String getWp8Name() {
		return get("wp.name");
	}

	public String getWp8Text() {
		return get("wp.text");
	}

	public String getWp8Xpath() {
		return get("wp.xpath");
	}

	public boolean isAndroid() {
		return isDefined("android");
	}

	public boolean isWindowsPhone() {
		return isDefined("wp");
	}

	/**
	 * setAndroid and setAndroidDefined write the same "android.defined" flag; the other platforms
	 * pair up the same way.
	 */
	public void setAndroid(boolean b) {
		setDefined("android", b);
	}

	public void setAndroidClass(String value) {
		put("android.class", value);
	}

	public void setAndroidContentDescription(String value) {
		put("android.contentDescription", value);
	}

	public void setAndroidDefined(boolean b) {
		setDefined("android", b);
	}

	public void setAndroidHint(String value) {
		put("android.hint", value);
	}

	public void setAndroidId(String value) {
		put("android.id", value);
	}

	public void setAndroidLocatorBy(String value) {
		put("android.locatorBy", value);
	}

	public void setAndroidLocatorValue(String value) {
		put("android.locatorValue", value);
	}

	public void setAndroidPropertyName(String value) {
		put("android.locatorBy", value);
	}

	public void setAndroidText(String value) {
		put("android.text", value);
	}

	public void setAndroidXpath(String value) {
		put("android.xpath", value);
	}

	public void setBbClass(String value) {
		put("bb.class", value);
	}

	public void setBbDefined(boolean b) {
		setDefined("bb", b);
	}

	public void setBbPropertyName(String value) {
		put("bb.locatorBy", value);
	}

	public void setBbText(String value) {
		put("bb.text", value);
	}

	public void setBlackBerry(boolean b) {
		setDefined("bb", b);
	}

	public void setBlackBerryClass(String value) {
		put("bb.class", value);
	}

	public void setBlackBerryLocatorBy(String value) {
		put("bb.locatorBy", value);
	}

	public void setBlackBerryText(String value) {
		put("bb.text", value);
	}

	public void setIPhone(boolean b) {
		setDefined("ios", b);
	}

	public void setIPhoneAccessibilityIdentifier(String value) {
		put("ios.accessibilityIdentifier", value);
	}

	public void setIPhoneAccessibilityLabel(String value) {
		put("ios.accessibilityLabel", value);
	}

	public void setIPhoneClass(String value) {
		put("ios.class", value);
	}

	public void setIPhoneLocatorBy(String value) {
		put("ios.locatorBy", value);
	}

	public void setIPhoneLocatorValue(String value) {
		put("ios.locatorValue", value);
	}

	public void setIPhonePlaceholder(String value) {
		put("ios.placeholder", value);
	}

	public void setIPhoneText(String value) {
		put("ios.text", value);
	}

	public void setIPhoneValue(String value) {
		put("ios.value", value);
	}

	public void setIosAccessibilityIdentifier(String value) {
		put("ios.accessibilityIdentifier", value);
	}

	public void setIosAccessibilityLabel(String value) {
		put("ios.accessibilityLabel", value);
	}

	public void setIosClass(String value) {
		put("ios.class", value);
	}

	public void setIosDefined(boolean b) {
		setDefined("ios", b);
	}

	public void setIosPlaceholder(String value) {
		put("ios.placeholder", value);
	}

	public void setIosPropertyName(String value) {
		put("ios.locatorBy", value);
	}

	public void setIosText(String value) {
		put("ios.text", value);
	}

	public void setIosXpath(String value) {
		put("ios.xpath", value);
	}

	/**
	 * "web.defined" is the flag isHybridEnabled reads.
	 */
	public void setWeb(boolean b) {
		setDefined("web", b);
	}

	public void setWebDefined(boolean b) {
		setDefined("web", b);
	}

	public void setWebLocatorBy(String value) {
		put("web.locatorBy", value);
	}

	public void setWebLocatorValue(String value) {
		put("web.locatorValue", value);
	}

	public void setWebPropertyName(String value) {
		put("web.locatorBy", value);
	}

	public void setWebPropertyValue(String value) {
		put("web.locatorValue", value);
	}

	public void setWindowsPhone(boolean b) {
		setDefined("wp", b);
	}

	public void setWindowsPhoneClass(String value) {
		put("wp.class", value);
	}

	public void setWindowsPhoneContent(String value) {
		put("wp.content", value);
	}

	public void setWindowsPhoneLocatorBy(String value) {
		put("wp.locatorBy", value);
	}

	public void setWindowsPhoneLocatorValue(String value) {
		put("wp.locatorValue", value);
	}

	public void setWindowsPhoneName(String value) {
		put("wp.name", value);
	}

	public void setWindowsPhoneText(String value) {
		put("wp.text", value);
	}

	public void setWp8Class(String value) {
		put("wp.class", value);
	}

	public void setWp8Content(String value) {
		put("wp.content", value);
	}

	public void setWp8Defined(boolean b) {
		setDefined("wp", b);
	}

	public void setWp8Name(String value) {
		put("wp.name", value);
	}

	public void setWp8PropertyName(String value) {
		put("wp.locatorBy", value);
	}

	public void setWp8Text(String value) {
		put("wp.text", value);
	}

	public void setWp8Xpath(String value) {
		put("wp.xpath", value);
	}
}
