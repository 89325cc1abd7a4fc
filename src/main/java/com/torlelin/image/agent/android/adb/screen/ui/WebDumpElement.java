/*
 * Holds one node of a web page dump as parsed by Gson, whose field names match the JSON keys, with
 * its children in the private array c. deserialize turns a dump string into the root element, and
 * WebDumpLoader walks getChildren and isInteresting to collect elements. The constructor's
 * defaults remain for any key the JSON omits, since Gson builds the object with this no-argument
 * constructor.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.Map;

public class WebDumpElement {

    public String id;
    public String name;
    public String cN;
    public String tagName;
    public String text;
    public String type;
    public String elementType;
    public String img;
    public String anchor;
    public String xpath;
    public String checked;
    public String parentIframeId;
    public String parentIframeName;
    public String focused;
    public String value;
    public String placeholder;
    public String alt;
    public String disabled;
    public int scrollLeft;
    public int scrollTop;
    public double SpanRect1Left;
    public double SpanRect1Top;
    public double SpanRect1Width;
    public double SpanRect1Height;
    public double y;
    public double x;
    public double w;
    public double h;
    public int rows;
    public int cols;
    public String column_names;
    public String hid;
    public String nN;

    /**
     * Must equal the name of the private field c, because Gson binds the children key by field
     * name.
     */
    public static final String ChildrenFieldName = "c";

    private WebDumpElement[] c;

    /**
     * Geometry, rows, cols, devicePixelRatio and __s4un__ default to -1, zoom to 1 and the scroll
     * offsets to 0. A missing __s4un__ therefore reads as -1, which WebDumpLoader keeps.
     */
    public WebDumpElement() {
        rows = -1;
        cols = -1;
        column_names = null;
        SpanRect1Left = 0;
        SpanRect1Top = 0;
        SpanRect1Width = 0;
        SpanRect1Height = 0;
        y = -1;
        x = -1;
        w = -1;
        h = -1;
        devicePixelRatio = -1;
        __s4un__ = -1;
        text = null;
        img = null;
        anchor = null;
        parentIframeId = null;
        parentIframeName = null;
        focused = null;
        value = null;
        scrollLeft = 0;
        scrollTop = 0;
        zoom = 1;
        hid = null;
        disabled = null;
        xpath = null;
        checked = null;
        // An empty array keeps getChildren from returning null for a node that has no children
        // key.
        c = new WebDumpElement[0];
    }

    public double devicePixelRatio;
    public double zoom;
    public float __s4un__;

    public Map<String, String> additionalAttributes;

    private boolean hasText(String s) {
        return !(s == null || s.isEmpty());
    }

    /**
     * True when any of eleven fields holds a non-empty string; tagName, type and xpath do not
     * count.
     */
    public boolean isInteresting() {
        return (hasText(id) ||
                hasText(name) ||
                hasText(cN) ||
                hasText(text) ||
                hasText(img) ||
                hasText(anchor) ||
                hasText(value) ||
                hasText(placeholder) ||
                hasText(alt) ||
                hasText(elementType) ||
                hasText(hid));
    }

    public static WebDumpElement deserialize(String jsonData) {
        WebDumpElement res;
        final GsonBuilder builder = new GsonBuilder();
        final JsonReader jsonReader = new JsonReader(new StringReader(jsonData));
        final JsonElement originalRoot = new JsonParser().parse(jsonReader);


        final JsonObject root;
        // An array root is reduced to its first element.
        if (originalRoot.isJsonArray()) {
            root = originalRoot.getAsJsonArray().get(0).getAsJsonObject();
        } else {
            root =  originalRoot.getAsJsonObject();
        }

        final JsonElement children = root.get(ChildrenFieldName);

        // When c is a JSON array, plain Gson parses it. Any other form of c is parsed with the
        // array adapter factory registered for WebDumpElement[].
        if ((children != null) && children.isJsonArray()) {
            res = new Gson().fromJson(root, WebDumpElement.class);
        } else {
            builder.registerTypeAdapterFactory(new WebDumpElementArrayAdapterFactory());
            res = builder.create().fromJson(root, WebDumpElement.class);
        }

        return res;
    }

    public WebDumpElement[] getChildren() {
        return c;
    }
}
