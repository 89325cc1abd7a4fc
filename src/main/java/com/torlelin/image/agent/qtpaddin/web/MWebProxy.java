/*
 * Represents one web element inside a web view as a testable object, identified by a numeric web
 * id and driven through a JavaScript context captured from the device. Property reads go through
 * an inherited runtime cache. The cache is refilled from MAuto in bulk, then name by name for
 * gaps, then topped up from description properties. Method calls are routed by name prefix: GUI
 * goes to the inherited handler, JS and MOWEA go straight to MAuto. Unprefixed names try the
 * inherited handler first and fall back to MAuto when it rejects the call.
 */
package com.torlelin.image.agent.qtpaddin.web;

import com.torlelin.device.DumpThread;
import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.ArgMeta;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.FunctionMeta;
import com.torlelin.image.agent.qtpaddin.AbstractTestableObject.Property;
import com.torlelin.image.agent.qtpaddin.ITestable;
import com.torlelin.image.agent.qtpaddin.MDriver;
import com.torlelin.image.agent.qtpaddin.MObject;
import com.torlelin.image.agent.qtpaddin.MWebView;
import com.torlelin.image.agent.qtpaddin.ObjectID;
import com.torlelin.image.agent.qtpaddin.ObjectID.IdType;
import com.torlelin.image.agent.qtpaddin.ObjectID.InitSource;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerInterface;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type.VariantType;
import com.torlelin.javascript.JavaScriptUtils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@SuppressWarnings("deprecation")
public class MWebProxy extends MObject {

    private static final Logger log = Logger.getLogger(MWebProxy.class);

    public long web_id;
    JavaScriptUtils context;

    public MWebProxy(Collection<Property> properties, Collection<Property> descriptionProperties, String display_name, ObjectID objectID, InitSource initSource, long web_id) {
        super(properties, descriptionProperties, display_name, objectID, initSource);

        // The context is captured before web_id is assigned; getContext never reads web_id.
        getContext();
        this.web_id = web_id;
    }


    /**
     * Captures the context lazily and caches it. The screen is captured from a fresh device dump,
     * using the parent web view's locator when the parent is an MWebView and the default locator
     * {null, 0} otherwise.
     */
    public JavaScriptUtils getContext() {
        if (context == null) {

            int index = 0;
            Object value = null;
            ITestable parent = getParent();
            Object[] locator = new Object[]{null, 0};
            DumpNode dump = ((DumpThread) getDevice().getSession()).getDump(QtpAddinControllerHelper.getInstance().getDumpOverdueTime(),
                    QtpAddinControllerHelper.getInstance().getDumpTimeout());

            if (parent instanceof MWebView) {
                locator = ((MObject) parent).getLocator();
            }

            // The second locator slot must hold an Integer, or the cast fails.
            context = getDevice().captureScreen(locator[0], dump, ((Integer) locator[1]).intValue());
        }
        return context;
    }


    @SuppressWarnings("deprecation")
	@Override
    public String getDisplayName() {
        // Falls back to the inherited name when logicalName is blank, which includes the ""
        // placeholder getProperties returns for a missing value, or when reading it throws.
        String logicalName = null;
        try {
            logicalName = (String) this.getProperties(new String[]{"logicalName"}).get(0);
        } catch (Exception ex) {
            log.error("Failed to get logicalName", ex);
        }

        if (logicalName == null || logicalName.trim().isEmpty()) {
            return super.getDisplayName();
        }
        return logicalName;
    }

    @Override
    public String getElementType() {
        return (micclass == null) ? "MWebElement" : micclass;

    }

    @Override
    public List<Object> getProperties(String[] propNames) {
        List<Object> retVal = new ArrayList<Object>(propNames.length);
        // The cache is refilled when the object was built from a description (on every call), when
        // it is older than the expiry time, or when it is empty. putAll overwrites keys but never
        // removes stale ones.
        if ((this.getObjectID().source == InitSource.FROM_DESCRIPTION) || (System.currentTimeMillis() - this.cachedPropsTimeStamp > PROPERTIES_EXPIRE_TIME) || cachedRuntimeProperties.isEmpty()) {
            try {
                cachedRuntimeProperties.putAll(MAutoLib.getAllProperties(this, getContext()));
            } catch (Exception ex) {
                log.error("Error while getting all runtime properties: ", ex);
            }

            for (String propName : propNames) {
                // Keys are normalized to lower case with spaces as underscores, e.g. "Logical
                // Name" becomes "logical_name".
                if (!cachedRuntimeProperties.containsKey(propName.toLowerCase().replace(" ", "_"))) {
                    try {
                        Object value = MAutoLib.getProperties(this, new String[]{propName}, getContext())[0];
                        // Null and empty values are not cached, so those names are fetched again
                        // on the next refresh.
                        if (value != null && !value.equals(""))
                    	{
                    		cachedRuntimeProperties.put(propName.toLowerCase().replace(" ", "_"), value);
                    	}
                    } catch (Exception ex) {
                        log.error("Error while getting javaScript property: " + propName, ex);
                    }
                }
            }
            this.cachedPropsTimeStamp = System.currentTimeMillis();
            // Description values only fill gaps, so runtime values win; their names are used as
            // keys without normalization.
            for (Property prop : getDescriptionProperties()) {
                if (!cachedRuntimeProperties.containsKey(prop.getName())) {
                    cachedRuntimeProperties.put(prop.getName(), prop.getValue());
                }
            }
        }
        for (String propName : propNames) {
            if (cachedRuntimeProperties.containsKey(propName.toLowerCase().replace(" ", "_"))) {
                retVal.add(cachedRuntimeProperties.get(propName.toLowerCase().replace(" ", "_")));
            } else {
                // A missing name yields "", so the result keeps the same length and order as
                // propNames.
                retVal.add("");
            }
        }
        return retVal;
    }

    @Override
    protected ObjectID generateObjectID() {
        ObjectID superId = super.generateObjectID();

        // Device name and init source come from the inherited id, the type is forced to MOBJECT
        // and web_id is added; other inherited fields are not carried over.
        return ObjectID.getObjectIDBuilder()
                .setDeviceName(superId.device_name)
                .setIdType(IdType.MOBJECT)
                .setInitSource(superId.source)
                .setWebId(web_id).build();
    }


    @Override
    @FunctionMeta(description = "", override = true)
    public Map<String, Object> count(AgentCommands commands) {
        return null;
    }

    @Override
    @FunctionMeta(description = "", override = true)
    public Map<String, Object> APICall(AgentCommands commands, @ArgMeta(name = "Script") String script) {
        return null;
    }

    @Override
    @FunctionMeta(description = "Make this element visible on it's container", override = true, hide = false)
    public Map<String, Object> scrollIntoView(AgentCommands commands) {
        return null;
    }

    @FunctionMeta(description = "Run JavaScript on the underlying WEB element. Reffer the element in the script by ElementName (e by default).", returnType = VariantType.Variant)
    public Map<String, Object> runScript(AgentCommands commands,
                                         @ArgMeta(name = "JavaScript") String script,
                                         @ArgMeta(name = "ElementName", isMandatory = false, defaultValue = "e") String name) {
        // "retKey" tells the caller which key holds the result. This method uses the context field
        // directly, which the constructor has already filled.
        Map<String, Object> retVal = new HashMap<String, Object>();
        retVal.put("status", "true");
        retVal.put("retKey", "res");
        retVal.put("res", MAutoLib.runOnElement(this, script, name, this.context));
        return retVal;
    }

    @Override
    public List<ITestable> getChildren() {
        return super.getChildren();
    }

    @Override
    public List<ITestable> getChildren(String descriptionWithNames) {
        // Returns an empty list for any description.
        return Collections.emptyList();
    }

    @Override
    public ITestable getParent() {
        return super.getParent();
    }

    public void updateID(long web_id) {
        // Only the id field changes; the object id and the cached context are not refreshed.
        this.web_id = web_id;
    }


    private void scrollIfNeeded() {
        // Runs only when the driver's webAutoScroll flag is set. A failure is logged and
        // swallowed, so the action still goes ahead.
        if (MDriver.getInstance().webAutoScroll) {
            try {
                MAutoLib.run(this, getContext(), "undefined");
            } catch (Exception ex) {
                log.warn("Failed to autoScroll");
            }
        }

    }

    /**
     * Prefixes that execute recognizes on method names to choose how a call is dispatched.
     */
    enum MethodType {
        GUI,
        MOWEA,
        JS
    }


    @Override
    public Map<String, Object> execute(String methodName, Object[] arguments, QtpAddinControllerInterface controller) {
        MethodType type = null;
        for (MethodType e : MethodType.values()) {
            // The match ignores case; e.g. "gui_Click" matches "gui_", so 4 characters are
            // stripped to leave "Click" with type GUI. Only the first matching prefix is removed.
            if (methodName.toLowerCase().startsWith((e.name() + "_").toLowerCase())) {
                methodName = methodName.substring(e.name().length() + "_".length());
                type = e;
                break;
            }
        }

        //For gui run common operations in super class
        if (type == MethodType.GUI) {
            scrollIfNeeded();
            return super.execute(methodName, arguments, controller);
        }

        //case type == null
        if (type == null) {
            // Unprefixed calls scroll first. JS and MOWEA calls skip scrolling.
            scrollIfNeeded();
            //First try execute in super class for  common operations
            try {
                return super.execute(methodName, arguments, controller);
            } catch (InternalException ex) {
                // Only a rejected method or argument falls through to MAuto; any other
                // InternalException propagates unchanged.
                if ((ex.getCause() instanceof InvalidParameterException) || (ex.getCause() instanceof NoSuchMethodException)) {
                    //Fall through to the JS case
                } else {
                    throw ex;
                }
            }

        }


        Map<String, Object> retVal = new HashMap<String, Object>();
        retVal.put("status", "true");
        retVal.put("retKey", "result");

        // Prefixed calls pass their type to MAuto. Unprefixed names that fell through use the
        // overload without a type.
        if (type != null) {
            retVal.put("result", MAutoLib.run(this, getContext(), methodName, type, arguments));
        } else {
            retVal.put("result", MAutoLib.run(this, getContext(), methodName, arguments));
        }
        return retVal;
    }


}
