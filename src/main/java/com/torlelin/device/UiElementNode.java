/*
 * Turns an AndroidUiElement from a UI dump into a DumpTreeNode by copying its attributes into
 * named dump properties, scaling its bounds and building one child node per child element. The
 * work is deferred to init, which runs once; children get the same scale factors and fill
 * themselves in only when their own init is called. Property names depend on
 * StudioConfig.automationMode. In that mode init stores renamed keys such as identifier and
 * placeholder, and getPropertyValue translates the ordinary names to them, so lookups work in both
 * modes.
 */
package com.torlelin.device;

import com.torlelin.application.StudioConfig;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.dumptree.DumpTreeNode;
import com.torlelin.device.dump.DumpProperty;
import com.torlelin.device.dump.DumpPropertyBuilder;
import com.torlelin.image.agent.android.adb.dump.AndroidUiElement;
import com.torlelin.image.agent.qtpaddin.TestableFactory;
import com.torlelin.logging.Log4jConfigurator;

import java.awt.Rectangle;

import org.apache.log4j.Logger;

public class UiElementNode extends DumpTreeNode
{

    private AndroidUiElement element = null;
    private double scaleX = 1;
    private double scaleY = 1;

    static Logger _log = Log4jConfigurator.getLogger(UiElementNode.class);
    /**
     * The scale factors are used only when both are positive; otherwise the node keeps 1 and 1, so
     * for example (0.5, 0) leaves the bounds unscaled.
     */
    public UiElementNode(AndroidUiElement element, UiElementNode parent, String name, double scaleX, double scaleY)
    {
        super(parent, name);
        this.element = element;
        if (scaleX > 0 && scaleY > 0)
        {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }

    @Override
    public String getPropertyValue(String name)
    {
    	// In automation mode, init stores properties under these alternative names, so a request
    	// for the ordinary name is redirected to them. Names not listed pass through unchanged,
    	// and outside automation mode no renaming happens.
    	if (StudioConfig.automationMode){
    		switch(name){
    		case "hint": 
    			 name="placeholder";
    			 break;
    		case "id":
    			name="identifier";
    			break;
    		case "class":
    			name="android_class";
    			break;
    		case "contentDescription":
    			name="accessibilitylabel";
    			break;
    		case "textColor":
    			name="foreground";
    			break;
    		case "backColor":
    			name="background";
    			break;
    	    }
    	}
        
        return super.getPropertyValue(name);
    }

    
    /**
     * Stores the property under key, replacing any earlier property with the same key; the
     * readOnly flag is handed to setEnabled as it is.
     */
    private void addProperty(String key, String value, boolean readOnly)
    {
        DumpProperty property = new DumpPropertyBuilder().setType(key)
                .setValue(value).setEnabled(readOnly).build();
        properties.put(key, property);

    }

    @Override
    public String getNodeName()
    {
        // Drops everything from the first $ onward, so "MainView$Inner" is shown as "MainView".
        String name = super.getNodeName();
        if (name.contains("$"))
        {
            name = name.split("\\$")[0];
        }
        return name;
    }

    @Override
    public void init()
    {
        // The init flag is set only at the very end, so the node is filled in once and later calls
        // return immediately.
        if (init)
        {
            return;
        }
        init(element.getClazz());
        // Each coordinate is multiplied by its axis factor and truncated by the int cast, so x 101
        // with scaleX 0.5 becomes 50. visibleBounds shares the same Rectangle object.
        bounds = new Rectangle((int) (element.getX() * scaleX),
                (int) (element.getY() * scaleY),
                (int) (element.getW() * scaleX),
                (int) (element.getH() * scaleY));
        visibleBounds = bounds;
        if (element.getId() != null)
        {
            addProperty(StudioConfig.automationMode ? "identifier" : "id", element.getId(), true);
        }
        if (element.getText() != null)
        {
        	
            addProperty("text", element.getText(), true);             
        }
        if (element.getTag() != null)
        {
            addProperty("tag", element.getTag(), true);            
        }
        // Hint and error are added only when they are neither empty nor the literal text "null".
        if (element.getHint() != null)
        {
            if (!"".equals(element.getHint()))
            {
                if (!"null".equals(element.getHint()))
                {
                
                	addProperty(StudioConfig.automationMode ? "placeholder" : "hint", element.getHint(), true);                
                }
            }
        }
        if (element.getError() != null)
        {
            if (!"".equals(element.getError()))
            {
                if (!"null".equals(element.getError()))
                {
                    addProperty("error", element.getError(),true);
                }
            }
        }
        if (element.getClazz() != null)
        {
            addProperty(StudioConfig.automationMode ? "android_class" : "class", element.getClazz(), true);
        }
        if (element.getKnownSuperClass() != null)
        {
            knownSuperClass = element.getKnownSuperClass();
            addProperty(StudioConfig.automationMode ? "known_class" : "knownSuperClass",
                    knownSuperClass, true);
        }
        if (element.getChecked() != null)
        {
            addProperty("checked", element.getChecked(), true);
        }
        if (element.getFocused() != null)
        {
            addProperty("focused", element.getFocused(), true);
        }
        if (element.getCd() != null)
        {
            addProperty(StudioConfig.automationMode ? "accessibilitylabel" : "contentDescription", element.getCd(), true);
        }
        if (element.getScroll() != null)
        {
            addProperty("scroll", element.getScroll(), false);
        }
        // The color arrives as a decimal integer and is shown as 0xRRGGBB built from its low three
        // bytes, each padded to two uppercase hex digits. For example 16711680 becomes 0xFF0000,
        // and -16777216 becomes 0x000000 because the top byte is dropped. A value that does not
        // parse as an int adds no property.
        if (element.getTextColor() != null)
        {
            try
            {
                int tc = Integer.parseInt(element.getTextColor());
                StringBuffer sb = new StringBuffer();
                sb.append("0x");
                String val = Integer.toString((tc >> 16) & 0xFF, 16)
                        .toUpperCase();
                if (val.length() == 1)
                {
                    val = "0" + val;
                }
                sb.append(val);
                val = Integer.toString((tc >> 8) & 0xFF, 16).toUpperCase();
                if (val.length() == 1)
                {
                    val = "0" + val;
                }
                sb.append(val);
                val = Integer.toString(tc & 0xFF, 16).toUpperCase();
                if (val.length() == 1)
                {
                    val = "0" + val;
                }
                sb.append(val);
                addProperty(StudioConfig.automationMode ? "foreground" : "textColor", sb.toString(), true);
            }
            catch (Exception e)
            {

            }
        }
        // Formatted the same way as the text color above.
        if (element.getBackColor() != null)
        {
            try
            {
                int tc = Integer.parseInt(element.getBackColor());
                StringBuffer sb = new StringBuffer();
                sb.append("0x");
                String val = Integer.toString((tc >> 16) & 0xFF, 16)
                        .toUpperCase();
                if (val.length() == 1)
                {
                    val = "0" + val;
                }
                sb.append(val);
                val = Integer.toString((tc >> 8) & 0xFF, 16).toUpperCase();
                if (val.length() == 1)
                {
                    val = "0" + val;
                }
                sb.append(val);
                val = Integer.toString(tc & 0xFF, 16).toUpperCase();
                if (val.length() == 1)
                {
                    val = "0" + val;
                }
                sb.append(val);
                addProperty(StudioConfig.automationMode ? "background" : "backColor",sb.toString(), true);
            }
            catch (Exception e)
            {

            }
        }
        if (element.getTime() != null)
        {
            addProperty("time", element.getTime(), true);
        }
        if (element.getDate() != null)
        {
            addProperty("date", element.getDate(), true);
        }
        if (element.getValue() != null)
        {
            addProperty("value", element.getValue(), true);
        }
        if (element.getMaxValue() != null)
        {
            addProperty("maxValue", element.getMaxValue(), true);
        }
        if (element.getMinValue() != null)
        {
            addProperty("minValue", element.getMinValue(), true);
        }

        addProperty("enabled", String.valueOf(element.isEnabled()), false);
        // Position and size are published from the scaled bounds, not the raw element values. z is
        // added only when the element reports a value other than -1.
        if (bounds != null)
        {
            addProperty(StudioConfig.automationMode ? "dev_x" : "x", String.valueOf(bounds.x), false);
            addProperty(StudioConfig.automationMode ? "dev_y" : "y", String.valueOf(bounds.y), false);
            addProperty(StudioConfig.automationMode ? "dev_width" : "width", String.valueOf(bounds.width), false);
            addProperty(StudioConfig.automationMode ? "dev_height" : "height", String.valueOf(bounds.height), false);
            if (element.getZ() != -1)
            {
                addProperty("z", String.valueOf(element.getZ()), false);
            }
        }

        // hidden is the inverse of the element's displayed flag.
        addProperty("hidden", String.valueOf(!element.isDisplayed()), true);
        addProperty("busy", String.valueOf(element.isBusy()), true);

        // Children are created here but not initialised; each fills in its own properties and
        // grandchildren when its init runs.
        AndroidUiElement[] childs = element.getChildren();
        if (childs != null)
        {
            for (AndroidUiElement child : childs)
            {

                UiElementNode nchild = new UiElementNode(child, this, null, scaleX, scaleY);
                children.add(nchild);
            }
        }
        
        // micclass is computed from this node by TestableFactory after all other properties and
        // children are in place.
        if (StudioConfig.automationMode){
	        properties.put("micclass", new DumpPropertyBuilder().setType("micclass").setValue(TestableFactory.getMClass(this).getSimpleName()).setEnabled(false).build());
        }
       
        init = true;
    }

}
