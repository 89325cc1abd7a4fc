/*
 * Test object for the whole browser window. Its rectangle is the on-screen bounds of the device's
 * screen component, and its display name comes from browser_name when that is not blank. The
 * constructor passes every argument to MObject unchanged.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.image.agent.qtpaddin.xmlgen.Type;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
  * Initiale MBrowser element, which corresponds to the entire browser window area.
 *
 * */
@Component
public class MBrowser extends MObject {

    public MBrowser(Collection<Property> descriptionProperties,
                    Collection<Property> properties,
                    String preferredName,
                    ObjectID objectIDInfo,
                    ObjectID.InitSource initSrc) {
        super(descriptionProperties, properties, preferredName, objectIDInfo, initSrc);
    }

    /**
     * Declares the browser's properties with their variant types and a boolean flag.
     */
    private static Map<String, PropertyMeta> propertiesMeta = new HashMap<>();
    static {
        propertiesMeta.put("device_pixel_ratio", new PropertyMeta("device_pixel_ratio", Type.VariantType.Decimal, false));
        propertiesMeta.put("title", new PropertyMeta("title", Type.VariantType.String, false));
        propertiesMeta.put("browser_name", new PropertyMeta("browser_name", Type.VariantType.String, true));
    }

    @Override
    public ITestable.tagRECT getRectangle() {
        Point location = getDevice().getScreenComponent().getLocationOnScreen();
        Dimension dimention = getDevice().getScreenComponent().getSize();

        // The values are passed as location.y, y plus height, location.x and x plus width; for
        // example location (10,20) and size 300x500 give 20, 520, 10, 310.
        return new ITestable.tagRECT(location.y, (int) (location.y+dimention.getHeight()), location.x, (int) (location.x + dimention.getWidth()));
    }

    @Override
    public String getDisplayName() {
        // A browser_name that is whitespace only falls back to the inherited display name.
        if (getDescriptionProperty("browser_name") != null &&
                !getDescriptionProperty("browser_name").getValue().toString().trim().isEmpty()) {
            return getDescriptionProperty("browser_name").getValue().toString();
        }
        return super.getDisplayName();
    }
}
