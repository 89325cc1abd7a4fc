/*
 * Models a mobile application as a testable object described by "name", "path" and "cloud"
 * properties. It offers launch, install, uninstall, close, clear-data and app-data actions, each
 * handed to the AgentCommands passed into the call. forNameAndPath builds the property set from a
 * name that may carry a "cloud:" prefix and from a path, and getAppNameORPath decides which of the
 * two identifies the app. Uninstall, close and clearData go through getPackageName, while
 * GetApplicationData looks up the matching AppPackage in the AppRepository and returns its fields
 * as JSON. The application has no parent and no rectangle.
 */
package com.torlelin.image.agent.qtpaddin;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.qtpaddin.xmlgen.Type;
import com.torlelin.image.AgentCommands;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppRepository;
import com.google.gson.Gson;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class MApplication extends AbstractTestableObject {


    private static final Logger log = Logger.getLogger(MApplication.class);
    private final boolean cloudApp; //set from the "cloud" description property

    public MApplication(String prefferedName, Collection<Property> props) {
        super(prefferedName, props, null);
        // Boolean.TRUE.equals leaves cloudApp false, without throwing, when the property is
        // missing or holds a value that is not a Boolean.
        if (Boolean.TRUE.equals(getDescriptionPropertyValue("cloud"))) {
            this.cloudApp = true;
        } else {
            cloudApp = false;
        }
    }

    @Override
    protected ObjectID generateObjectID() {
        // With preferName true only the name property is read, and with false only the path, so
        // the id name is the name value and the device name is the path value, each null when not
        // set.
        return ObjectID.getObjectIDBuilder()
                .setIdType(ObjectID.IdType.MAPPLICATION)
                .setIdName(getAppNameORPath(getDescriptionProperties(), true))
                .setDeviceName(getAppNameORPath(getDescriptionProperties(), false)).build();
    }

    /**
     * Get object relevant for given name and/or path. A "cloud:" prefix on the name marks a cloud application.
     */
    public static MApplication forNameAndPath(String name, String path) {
        Set<Property> props = new HashSet<Property>();

        if (name != null) {
            // For example "cloud:com.example.app" gives cloud=true and name "com.example.app"; the
            // prefix itself is never stored.
            if (name.startsWith("cloud:")) {
                props.add(new Property("cloud", true, MApplication.class));
                name = name.substring("cloud:".length());
            } else {
                // A cloud property is added whenever a name is given, but a call with a null name
                // adds none.
                props.add(new Property("cloud", false, MApplication.class));
            }
            props.add(new Property("name", name, MApplication.class));
        }

        if (path != null) {
            props.add(new Property("path", path, MApplication.class));
        }

        // The preferred name is the name when it is non-empty, otherwise the path, or null when
        // neither is given.
        return new MApplication(getAppNameORPath(props), props);
    }

    /**
     * Search for application by path and/or name. If both found, name takes precedance.
     */
    public String getAppNameORPath() {
        return getAppNameORPath(descriptionPropMap.values());
    }

    /**
     * Search for application by path and/or name. If both found, name takes precedance.
     *
     * @return Return app name relevant for the provided props set.
     */
    public static String getAppNameORPath(final Collection<Property> props) {
        // A null preferName lets either property qualify.
        return getAppNameORPath(props, null);
    }

    /**
     * Search for application by path and/or name. If both found:
     * prefer name when preferName !=null && preferName
     * prefer path when preferName !=null && !preferName
     */
    public static String getAppNameORPath(final Collection<Property> props, final Boolean preferName) {
        String retVal = null;
        // A qualifying name returns at once, while a path is only remembered, so a name wins
        // wherever it sits in the collection; with several paths the last one wins. A value that
        // is not a non-empty String is skipped, and null is returned when nothing qualifies.
        for (Property p : props) {

            if (p.getName().equals("name") &&
                    p.getValue() instanceof String &&
                    !((String) p.getValue()).isEmpty() && (preferName == null || preferName) )
            {
                retVal = (String) p.getValue();
                return retVal;
            }
            if (p.getName().equals("path") &&
                    p.getValue() instanceof String &&
                    !((String) p.getValue()).isEmpty() && (preferName==null || !preferName) )
            {
                retVal = (String) p.getValue();
            }
        }
        return retVal;
    }

    /**
     * Gets the package name to use in action heplers. This name is extracted from the app name,
     * i.e., cutting off everything starting at "/.".
     * <p>
     * To use set the 'name' property. 'path' takes no effect here.
     */
    public String getPackageName() {
        String packageName = null;
        if (getDescriptionProperty("name").getValue() != null &&
                !getDescriptionProperty("name").getValue().toString().isEmpty()) {
            //if name has an activity part after "/.", remove it!
            packageName = getDescriptionProperty("name").getValue().toString();
            // For example "com.example.app/.MainActivity" becomes "com.example.app"; a name
            // without "/." is used unchanged.
            if (packageName.contains("/.")) {
                packageName = packageName.substring(0, packageName.indexOf("/."));
            }
        }

        // An empty name is rejected here as well, as a user input error.
        if (packageName == null)
            throw new InternalException(null, "Cannot get package name. Application name is not specified.", InternalException.USER_INPUT_ERROR);
        else
            return packageName;
    }

    /**
     * Get the Application object
     */
    private AppPackage getApplicationObject() {
        String name = (String) getDescriptionPropertyValue("name");
        DeviceType os = getDescriptionProperty("name").getDeviceType();
        // Names containing ":", such as "chrome:" URLs, skip the repository search and fail with
        // the generic error below.
        if (name != null && !name.contains(":")) {
            //Searches for by-name apps
            for (AppPackage app : AppRepository.getInstance().listApps(true)) {
                DeviceType appOS = app.getDeviceType();
                // An app's IOS type is mapped to IOS_APP so it can be compared with the device
                // type on the name property.
                if (appOS == DeviceType.IOS)
                    appOS = DeviceType.IOS_APP;
                // Because && binds tighter than ||, the cloud flag is compared only in the
                // package-prefix case; an exact match on app name or name is accepted whatever the
                // cloud flag. A null or UNKNOWN OS matches every app, and the first match in
                // listApps order is returned.
                if ((os == null || os == DeviceType.UNKNOWN || os == appOS) &&
                        (name.equals(app.getAppName()) ||
                                name.equals(app.getName()) ||
                                name.startsWith(app.getPackageName()) && cloudApp == app.isCloud())) {
                    return app;
                }

            }
            String msg = String.format("Can't get Application data for: OS: %s, name: %s, cloud: %s. Application not found in Application Manager.", os, name, cloudApp);
            throw new InternalException(null, msg, InternalException.USER_INPUT_ERROR);
        } else {
            throw new InternalException(null, "Can't get Application Object for this type of MApplication.", InternalException.USER_INPUT_ERROR);
        }
    }

    /**
     * Declares each description property with its variant type and a boolean flag.
     */
    private static Map<String, PropertyMeta> propertiesMeta = new HashMap<>();
    static {
        propertiesMeta.put("micclass", new PropertyMeta("micclass", Type.VariantType.String, false));
        propertiesMeta.put("name", new PropertyMeta("name", Type.VariantType.String, true));
        propertiesMeta.put("path", new PropertyMeta("path", Type.VariantType.String, true));
        propertiesMeta.put("cloud", new PropertyMeta("cloud", Type.VariantType.Boolean, true));
    }

    @FunctionMeta(returnType = Type.VariantType.String, description = "Get an application data map, containing the application version, package / bundle name etc.")
    public Map<String, Object> GetApplicationData(final AgentCommands agentCommands) {
        final AppPackage app = getApplicationObject();
        final Map<String, Object> appData = new HashMap<>();
        appData.put("version_name", app.getVersionName());
        // Concatenating with "" turns the value into a string, giving "null" when it is null; the
        // same holds for the other + "" entries.
        appData.put("version_number", app.getVersion() + "");
        appData.put("bundle_identifier", app.getBundleIdentifier());
        String mainActivity = app.getMainActivity();
        // A leading dot is dropped, so ".MainActivity" is stored as "MainActivity".
        if (mainActivity != null && mainActivity.startsWith(".")) mainActivity = mainActivity.substring(1);
        appData.put("main_activity", mainActivity);
        appData.put("package_name", app.getPackageName());
        appData.put("instrumentation_file", app.getInstrumentationFile() + "");
        appData.put("product_id", app.getProductId());
        appData.put("name", app.getName() + "");
        appData.put("user_comment", app.getUserComment());
        appData.put("file", app.getFile() + "");
        appData.put("device_type", app.getDeviceType() + "");
        // The map is sent as a JSON string under the "appdata" key of a simple response map.
        return QtpAddinControllerHelper.buildSimpleResponseMap("appdata", new Gson().toJson(appData));
    }

    @FunctionMeta(returnType = Type.VariantType.Void, description = "Launch the application or the URL on the focused device")
    public Map<String, ?> launch(final AgentCommands agentCommands,
                                      @ArgMeta(name = "Instrumented", isMandatory = false, defaultValue = "true") final Boolean instrumented,
                                      @ArgMeta(name = "StopIfRunning", isMandatory = false, defaultValue = "false") final Boolean stopIfRunning) {

        // The launch runs before any version check, so even when the check below fails, the app
        // has already been started.
        Map<String, ?> launchResult = agentCommands.launch(getAppNameORPath(), instrumented, stopIfRunning);
        try {
            // The script takes the major version from the userAgent, for example "39", or returns
            // false when the pattern does not match.
            if (getAppNameORPath().startsWith("chrome:")) {
                String js = "function getChromeVersion() {" + "    var raw = navigator.userAgent.match(/Chrom(e|ium)\\/([0-9]+)\\./);" + "    return raw ? parseInt(raw[2], 10) : false;" + "}" + "result = getChromeVersion();";

                final Map<?, ?> jsResult = agentCommands.hybridRunJavascript("", 0, js);

                String version = (String) jsResult.get("text");
                // A result of "false" or any version up to 38 replaces the launch result with an
                // error message map.
                if (version.equals("false") || Double.parseDouble(version) <= 38) {
                    return QtpAddinControllerHelper.buildErrorMessageMap("Your chrome version is too old. Please install chrome v39 or higher.");
                }
            }
        } catch (Exception e) {
            log.warn("Could not verify chrome version", e);
        }
        return launchResult;
    }

    /**
     * Install the application by name or path. If both properties are specified, the name is preferred,
     * unless fromPath is set.
     *
     * @param sign          Strictly 'true'/'false'
     * @param upgrade       Strictly 'true/false'
     * @param fromPath Strictly 'true/false'
     */
    @FunctionMeta(returnType = Type.VariantType.Void, description = "Install the application by package name or from the path on the focused device.\nIf both path and name propertiesBy default, prefer ")
    public Map<String, ?> install(final AgentCommands agentCommands,
                                       @ArgMeta(name = "Sign", isMandatory = false, defaultValue = "true") final Boolean sign,
                                       @ArgMeta(name = "Upgrade", isMandatory = false, defaultValue = "false") final Boolean upgrade,
                                       @ArgMeta(name = "FromPath", isMandatory = false, defaultValue = "false") final Boolean fromPath)
    {
        final String appPropName;
        // fromPath is unboxed here, so a null argument would throw a NullPointerException.
        if (fromPath) {
            // With fromPath set, only the path is considered and a name property is ignored.
            appPropName = getAppNameORPath(getDescriptionProperties(), false);
            if (appPropName == null) {
                return QtpAddinControllerHelper.buildErrorMessageMap("Application path property must be specified.");
            }
        } else {
            // Without fromPath the name wins and the path is only a fallback.
            appPropName = getAppNameORPath();
            if (appPropName == null) {
                return QtpAddinControllerHelper.buildErrorMessageMap("Application property must be specified (one of path or name).");
            }
        }
        return agentCommands.install(appPropName, sign, upgrade);
    }

    @FunctionMeta(returnType = Type.VariantType.Void, description = "Uninstall the application by package name from the focused device")
    public Map<String, ?> uninstall(final AgentCommands agentCommands) {
        // Uninstall, close and clearData all need the name property; an app described only by a
        // path makes getPackageName throw.
        return agentCommands.uninstall(getPackageName());
    }

    @FunctionMeta(returnType = Type.VariantType.Void, description = "Close the application on the focused device")
    public Map<String, ?> close(final AgentCommands agentCommands) {
        return agentCommands.applicationClose(getPackageName());
    }

    @FunctionMeta(returnType = Type.VariantType.Void, description = "Clear the application data from the focused device")
    public Map<String, ?> clearData(final AgentCommands agentCommands) {
        return agentCommands.applicationClearData(getPackageName());
    }

    @Override
    public ITestable getParent() {
        // The application is a top-level object with no parent, and it has no screen rectangle.
        return null;
    }

    @Override
    public ITestable.tagRECT getRectangle() {
        return null;
    }

    /**
     * For example "com.example.MainActivity" gives "MainActivity"; Pattern.quote is needed because
     * split takes a regular expression, in which a bare "." matches any character.
     */
    public static String getActivityFromName(String applicationName) {
        if (!applicationName.contains("."))
            return applicationName;
        String[] split = applicationName.split(Pattern.quote("."));
        return split[split.length - 1];
    }
}
