/*
 * Lists the typed settings the application reads. Each pairs a key string with a PropertyValidator
 * that checks a stored value and supplies its default. AppConfiguration looks a value up by the
 * constant's key and passes the raw string, possibly null, to getStringValue, getBooleanValue or
 * getIntValue. These fill in the default for null and validate anything else. Validation never
 * rejects: an invalid value is logged as a warning and then returned or parsed anyway.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.device.ios.CompressionMethod;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.StringHelper;

import org.apache.log4j.Logger;

public enum ProjectProperty {
    /**
     * Every constant supplies a non-null validator, which isValidValue relies on.
     */
    ENABLE_IOS_IMAGES_CACHING_ALGORITHM("enable.ios.images.caching", new BooleanDefinition(true)),
    /**
     * IntRangeDefinition takes the default first and the minimum second. Here both are 0, with no
     * upper limit.
     */
    LAUNCH_WAIT_FOR_APP_IN_MILLISECONDS("launch.wait.for.app.in.milliseconds", new IntRangeDefinition(0, 0)),
    INSTRUMENTATION_SECURITYMODE("instrumentation.disable_security_mode", new BooleanDefinition(true)),
    INSTRUMENTATION_NEW_VERSION("instrumentation.use_new_instrumentation", new BooleanDefinition(false)),
    NETWORK_SERVER("network.server", new AlwaysValidZone(null)),
    LANG_PROPERTIES_ESCAPE_CHARACTERS("lang.properties.escape.characters", new BooleanDefinition(true)),
    CAMERA_MOCK_TARGET_FOLDER("camera.mock.destination", new IntRangeDefinition(0, 1)),
    UPDATE_DEVICE_INTERACTIONS_INTERVAL("update.device.interactions.interval", new IntRangeDefinition(5, 1)),
    POLLING_LICENSE_EXPIRATION_INFO_INTERVAL("polling.license.expiration.interval", new IntRangeDefinition(30, 5)),
    POLLING_LICENSE_ACCESS_INFO_INTERVAL("polling.license.access.interval", new IntRangeDefinition(30000, 0)),
    POLLING_USER_INFO_INTERVAL("polling.user.info.interval", new IntRangeDefinition(10000, 5000)),
    /**
     * Default 4; stored values below 3 are logged as invalid.
     */
    REQUEST_ATTEMPTS("cloud.server.request.timeout.limit", new IntRangeDefinition(4, 3)),
    REQUEST_TIME_OUT_INTERVAL("cloud.server.request.timeout.interval", new IntRangeDefinition(4500, 1000)),
    /**
     * Default 3 * 1000 = 3000, minimum 1000.
     */
    CLOUD_SERVERS_CONNECTIVITY_PERIOD("cloud.servers.connectivity.period", new IntRangeDefinition(3 * 1000, 1000)),
    POLLING_DEVICES_INFO_INTERVAL("cloud.server.poll.interval", new IntRangeDefinition(5000, 1000)),
    POLLING_CONFIGURATION_INTERVAL("cloud.server.configuration.interval", new IntRangeDefinition(60, 1000)),
    MONITOR_CLOUD_CONNECTIVITY_INTERVAL("cloud.server.connectivity.interval", new IntRangeDefinition(3000, 1000)),
    POLLING_APPLICATIONS_INFO_INTERVAL("cloud.server.apps.interval", new IntRangeDefinition(10000, 1000)),
    POLLING_NV_PROFILES_INFO_INTERVAL("collect.profile.names.interval", new IntRangeDefinition(10000, 2000)),
    POLLING_SIM_CARD_INFO_INTERVAL("collect.sim.card.interval", new IntRangeDefinition(10000, 2000)),
    POLLING_SIM_CARD_INTERVAL("collect.sim.info.interval", new IntRangeDefinition(10000, 2000)),
    SIM_CARD_SERVICE_COMPONENT_ENABLE("mssb.component.enable", new BooleanDefinition(false)),
    ANDROID_INSTRUMENTATION_CAMERA("android.instrumentation.camera", new BooleanDefinition(false)),
    MAX_EVENT_LOG_SIZE("max.event.log.size", new IntRangeDefinition(20000, 100000)),
    ENABLE_ANDROID_REMOTE_DEBUG("allow.cloud.android.debug", new BooleanDefinition(true)),
    MANUAL_ALLOW_LOCAL_DEVICES("local_manual_new_alex", new BooleanDefinition(false)),
    DROP_IMAGES("drop.images", new BooleanDefinition(false)),
    MANUAL_EXECUTE_ADB_PORT_FORWARD("adb.port.forward", new BooleanDefinition(false)),
    ADD_FAIL_SCENE("add.fail.scene", new BooleanDefinition(true)),
    IOS_ESCAPE_NON_INSTRUMENTED_DUMP_ATTRIBUTES("ios.non-instrumented.dump.escape.attributes", new BooleanDefinition(false)),
    IOS_NON_INSTRUMENTED_DUMP_PARAMETERS("ios.non-instrumented.dump.parameters", new AlwaysValidZone(null)),
    IOS_NON_INSTRUMENTED_DUMP_NODE_BASED_BUNDLE("ios.non-instrumented.dump.node-based.bundle", new AlwaysValidZone(null)),
    XC_ELEMENT_TYPE_INCLUDE("xcelement.type.include", new BooleanDefinition(true)),
    SAFARI_WAIT_FOR_PAGE_LOAD_AFTER_LAUNCH("ios.safari.launch.timeout", new IntRangeDefinition(40000, 1)),
    ASSERT_ELEMENT_DIMENSION("assert.element.dimension", new BooleanDefinition(true)),
    ELEMENT_IDLE_TIMEOUT("element.idle.timeout", new IntRangeDefinition(1500, 0)),
    ASSERT_ELEMENT_IDLE("assert.element.idle", new BooleanDefinition(false)),
    FAST_PASTE("fast.paste", new BooleanDefinition(false)),
    ADB_RECOVERY("adb.recovery", new BooleanDefinition(false)),
    MOBILE("mobile", new BooleanDefinition(false)),
    SHRINK_REPORT_IMAGE("shrink.report.image", new BooleanDefinition(true)),
    /**
     * Default 3 * 60 * 1000 = 180000, minimum 0.
     */
    MAC_DISTURBANCE_PERIOD("mac.disturbance", new IntRangeDefinition(3 * 60 * 1000, 0)),
    MANUAL_MULTI_TAB("manual.multi.tab", new BooleanDefinition(false)),
    MAX_SCENES("max.scenes", new IntRangeDefinition(999, 0)),
    TOP_VERSION("top.version", new AlwaysValidZone("")),
    JS_NAP_TIME("js.nap.time", new IntRangeDefinition(0, 0)),
    DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_FIRST_WARNING_IN_MINUTES("device.reservation.ends.soon.time.before.first.warning.in.minutes", new IntRangeDefinition(10, 2)),
    /**
     * Default 25 * 1024 * 1024 = 26214400, minimum 10 * 1024 * 1024 = 10485760.
     */
    IOS_FAST_MAC_SCREENSHOT_CACHE_SIZE("ios.fast.mac.screenshot.cache.size", new IntRangeDefinition(25 * 1024 * 1024, 10 * 1024 * 1024)),
    /**
     * With three arguments the last is the maximum: 0 through 255 pass, and the default is 1.
     */
    IOS_FAST_MAC_SCREENSHOT_WINDOW_SIZE("ios.fast.mac.screenshot.window.size", new IntRangeDefinition(1, 0, 255)),
    IOS_FAST_MAC_SCREENSHOT_FREE_MEM_IF_LEFT_LESS("ios.fast.mac.screenshot.free.mem.if.left.less", new IntRangeDefinition(0, 0)),
    IOS_FAST_MAC_SCREENSHOT_RETRIES_IN_TRANSITION("ios.fast.mac.screenshot.retries.in.transition", new IntRangeDefinition(1, 1)),
    IOS_FAST_MAC_SCREENSHOT_STAGE("ios.fast.mac.screenshot.stage", new IntRangeDefinition(50, 1)),
    /**
     * Accepts 0 through 100 inclusive; the default is 0.
     */
    IOS_FAST_MAC_SCREENSHOT_TRANSITION_THRESHOLD("ios.fast.mac.screenshot.transition.threshold", new IntRangeDefinition(0, 0, 100)),
    IOS_FAST_MAC_SCREENSHOT_ABSORB_FRAME_TIMEOUT("ios.fast.mac.screenshot.absorb.frame.timeout", new IntRangeDefinition(0, 0)),
    IOS_FAST_MAC_SCREENSHOT_SAVE_CHUNKS("ios.fast.mac.screenshot.save.chunks", new BooleanDefinition(true)),
    /**
     * Allowed values are the toString forms of three CompressionMethod constants, with ZIP's as
     * the default.
     */
    IOS_FAST_MAC_SCREENSHOT_COMPRESSION_METHOD("ios.fast.mac.screenshot.compression.method", new ChoiceDefinition(new String[]{CompressionMethod.NO_COMPRESSION.toString(), CompressionMethod.ZIP.toString(), CompressionMethod.JPEG.toString()}, CompressionMethod.ZIP.toString())),
    /**
     * Default 10 * 60000 = 600000, minimum 2 * 60000 = 120000.
     */
    IOS_SIMULATOR_INIT_TIMEOUT_INTERVAL("ios.simulator.init.timeout.interval", new IntRangeDefinition(10 * 60000, 2 * 60000)),
    IOS_SIMULATOR_SHOW_NATIVE_UI("ios.simulator.show.native.ui", new BooleanDefinition(false)),
    IOS_SIMULATOR_SLEEP_BEFORE_FIRST_LAUNCH("ios.simulator.sleep.before.first.launch", new IntRangeDefinition(5000, 0)),
    STLOGGER_ENABLEMENT("stlogger.enablement", new AlwaysValidZone("")),
    DEVICE_RESERVATION_ENDS_SOON_TIME_BEFORE_SECOND_WARNING_IN_MINUTES("device.reservation.ends.soon.time.before.second.warning.in.minutes", new IntRangeDefinition(5, 1)),
    DEVICE_LOCATION("location.dialog.initial", new AlwaysValidZone("0.0;0.0")),
    MAC_TOFRONT_DISABLE("mac.tofront.disable", new BooleanDefinition(false)),
    OPEN_DEVICE_ON_RESERVE("open.device.on.reserve", new BooleanDefinition(true)),
    KEEP_RESERVE_DIALOG_OPEN("keep.reserve.dialog.open", new BooleanDefinition(false)),
    DBG_OVERRULE_ACCESS_IN_COMMAND_STATUS("dbg.overrule.access.in.command.status", new BooleanDefinition(false)),
    IOS_DEVICE_LOG_TIMEOUT("ios.device.log.timeout", new IntRangeDefinition(120000, 5000)),
    WORK_ONLY_LOCALLY("work.only.locally", new BooleanDefinition(false)),
    ADVANCED_DEVICE_TABLE_VIEW_MODE("advanced.device.table", new BooleanDefinition(false)),
    SUSPEND_FLOATING_DIALOG("suspend.floating.dialog", new BooleanDefinition(false)),
    IOS_ELEMENTSENDTEXT_ACTION_FIRE("ios.elementsendtext.action.fire", new BooleanDefinition(false)),
    IOS_COLLECT_LOGS("ios.collect.logs", new BooleanDefinition(true)),
    PRINT_DEVICE_LOG_INTO_APP_LOG("device.log.in.app.log", new BooleanDefinition(false)), 
    IOS_FORCE_MAY_FLY_ON_INIT("ios.force.mayfly.on.init", new BooleanDefinition(false)), 
    IOS_SCREENSHOTER_USE_PALTIELX("ios.screenshoter.use.paltielx", new BooleanDefinition(true)), 
    MONITORING_DISABLE("monitoring.disable", new BooleanDefinition(false)),
    IOS_PALTIELEX_SCREENSHOTER_SCALE_FACTOR("ios.paltielx.screenshoter.scale.factor", new AlwaysValidZone("")),
    JIRA_CONNECT_TIMEOUT("jira.connect.timeout", new IntRangeDefinition(30000, 0)),
    JIRA_READ_TIMEOUT("jira.read.timeout", new IntRangeDefinition(20000, 0)),
    EXPERIBROWSER_DEFAULT("use.simple.browser", new BooleanDefinition(false)),
    LICENSE_USE_BROADCAST("license.use.broadcast", new BooleanDefinition(false)),
    SELECT_DEVICE_CHECKBOX("select.device.checkbox", new BooleanDefinition(true)),
    TRUSTSTORE_PATH("truststore.path", new AlwaysValidZone(null)),
	TRUSTSTORE_PASSWORD("truststore.password", new AlwaysValidZone("")),
	/**
	 * Six accepted spellings; the default "true" is among them.
	 */
	WP_NONINSTRUMENTED_MODE("WPDevice.nonInstrumented.objects", new ChoiceDefinition(new String[] {"enable", "true", "disable", "false", "short", "thin"}, "true")),
	DISABLE_DEBUG_MODE("disable.debug.mode", new BooleanDefinition(false)),
	CAPTURE_DEVICE_SCREEN("capture.device.screen", new BooleanDefinition(true)),
	/**
	 * Default 4 * 60000 = 240000, minimum 0.
	 */
	APP_INSTALL_TIMEOUT_MS("app.isntall.timeout.ms", new IntRangeDefinition(4 * 60000, 0)),
	WEBDUMP_INCLUDE_ZERO_ELEMENTS("webdump.include.zero.elements", new BooleanDefinition(false)),
	TRACE_MINICAP("minicap.trace", new BooleanDefinition(false)),
    MINICAP_SEND_WHOLE_SCREENS("minicap.send.whole.screens", new BooleanDefinition(false)),
    LICENSE_EXPIRATION_WARNING_PERIOD_DAYS("license.expiration.warning.period.days", new IntRangeDefinition(60, 1)),
    MONITOR_BATTERY("monitor.battery", new BooleanDefinition(true)),
    MONITOR_BATTERY_DETAILED_LOG("monitor.battery.detailed.log", new BooleanDefinition(false)),
    UIAUTOMATOR_ENABLE("automator.enable", new BooleanDefinition(true)), 
	UIAUTOMATOR_AGENT_SUPPORT("automator.agent.support", new BooleanDefinition(false)),
    /**
     * Accepts "http", "stream" or "websocket"; the default is "http".
     */
    CLOUD_REMOTE_API_TYPE("cloud.remote.api.type", new ChoiceDefinition(new String[] { "http", "stream", "websocket" }, "http")),
    INCLUDE_WEB_PARENTHIDDEN("include.web.parenthidden", new BooleanDefinition(false))
    ;

    /**
     * Warnings and errors about bad values go here; nothing in this enum rejects a value.
     */
    private static Logger _log = Logger.getLogger(ProjectProperty.class);

    /**
     * This key string is what toString returns and what AppConfiguration looks the setting up by.
     */
    private final String key;
    private final PropertyValidator valueDefinition;

    ProjectProperty(String key, PropertyValidator valueDefinition) {
        this.key = key;
        this.valueDefinition = valueDefinition;
    }

    /**
     * Returns the key rather than the constant name, so getSetting(property.toString()) asks for
     * "fast.paste" for FAST_PASTE. Switching to name() would miss every stored value.
     */
    @Override
    public String toString() {
        return key;
    }

    /**
     * Null means unset and yields the validator's default text. Any other value goes through a
     * non-strict check that can only log, then is returned exactly as given.
     */
    public String getStringValue(String stringValue) {
        if (stringValue == null) {
            return getDefaultValue();
        }

        validate(stringValue, false);

        return stringValue;
    }

    /**
     * Null yields the default boolean. Any other value is checked strictly, which only logs, then
     * parsed by StringHelper with false as its fallback. An InternalException raised on the way is
     * logged and the default is returned instead.
     */
    public boolean getBooleanValue(String value) {
        try {
            if (value == null) {
                return getDefaultBoolean();
            }

            validate(value, true);
            return StringHelper.parseBoolean(value, false);

        } catch (InternalException e) {
            _log.error("The string value '" + value + "' of project property " + this.toString()
                    + " cannot be parsed as a Boolean value", e);
            return getDefaultBoolean();
        }
    }

    /**
     * Null yields the default int, for example 5000 for POLLING_DEVICES_INFO_INTERVAL. A set value
     * such as "500" for that property is logged as below its minimum of 1000, yet it is still
     * handed to StringHelper.parseInt rather than replaced by the default.
     */
    public int getIntValue(String value) {
        try {
            if (value == null) {
                return getDefaultInt();
            }

            validate(value, true);
            return StringHelper.parseInt(value, 0);

        } catch (InternalException e) {
            _log.error("The string value '" + value + "' of project property " + this.toString()
                    + " cannot be parsed as an integer value", e);
            return getDefaultInt();
        }
    }

    /**
     * Null is skipped. An invalid value only produces a warning, so callers such as
     * AppConfiguration.setProperty go on to store it.
     */
    public void validate(String stringValue, boolean strict) {
        if (stringValue != null) {
            if (!isValidValue(stringValue, strict)) {
                _log.warn("The value (" + stringValue + ") of property'" + this.toString() + "' is invalid");
            }
        }
    }

    /**
     * A null validator gives a null text default.
     */
    private String getDefaultValue() {
        return (valueDefinition == null) ? null : valueDefinition.getDefaultValue();
    }

    private int getDefaultInt() {
        return (valueDefinition == null) ? null : valueDefinition.getDefaultInt();
    }

    private boolean getDefaultBoolean() {
        return (valueDefinition == null) ? null : valueDefinition.getDefaultBoolean();
    }

    /**
     * Delegates to the validator; only the validator decides what strict means.
     */
    private boolean isValidValue(String stringValue, boolean strict) {
        return valueDefinition.isValid(stringValue, strict);
    }

}
