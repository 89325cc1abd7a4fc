/*
 * Defines a fixed catalogue of automation commands as enum constants, each holding a command name,
 * the expected parameter names with their Java types, a response type, two BaseCommand handler
 * slots, an optional REST route, and a boolean flag. The constructor sets all of this once and
 * exposes it as public final fields, so callers read metadata directly off a constant. Routes are
 * path templates with brace placeholders, built through RestRequest's post, get or delete
 * factories; every constant from SET_NETWORK_CONDITIONS onward has a null route. The one method,
 * isOptionalParam, checks a parameter's declared type to tell whether that parameter may be
 * absent.
 */
package com.torlelin.image.agent.appium.backend.commands;

import com.torlelin.image.agent.appium.backend.commands.application.CloseAndroidApplication;
import com.torlelin.image.agent.appium.backend.commands.application.CloseIosApplication;
import com.torlelin.image.agent.appium.backend.commands.application.InstallApplication;
import com.torlelin.image.agent.appium.backend.commands.application.IsApplicationInstalled;
import com.torlelin.image.agent.appium.backend.commands.application.LaunchAndroidApplication;
import com.torlelin.image.agent.appium.backend.commands.application.LaunchIosApplication;
import com.torlelin.image.agent.appium.backend.commands.application.RelaunchAndroidApplication;
import com.torlelin.image.agent.appium.backend.commands.application.RelaunchIosApplication;
import com.torlelin.image.agent.appium.backend.commands.application.RestartAndroidApplication;
import com.torlelin.image.agent.appium.backend.commands.application.RestartIosApplication;
import com.torlelin.image.agent.appium.backend.commands.web.ExecuteScript;
import com.torlelin.image.agent.appium.backend.commands.web.GetCurrentUrl;
import com.torlelin.image.agent.appium.backend.commands.web.GetCurrentWindowHandle;
import com.torlelin.image.agent.appium.backend.commands.web.GetPageTitle;
import com.torlelin.image.agent.appium.backend.commands.web.GetVisualDump;
import com.torlelin.image.agent.appium.backend.commands.web.GetWindowHandles;
import com.torlelin.image.agent.appium.backend.commands.web.GetWindowSize;
import com.torlelin.image.agent.appium.backend.commands.web.NavigateBack;
import com.torlelin.image.agent.appium.backend.commands.web.NavigateBackWeb;
import com.torlelin.image.agent.appium.backend.commands.web.NavigateForward;
import com.torlelin.image.agent.appium.backend.commands.web.OpenChromeUrl;
import com.torlelin.image.agent.appium.backend.commands.web.OpenSafariUrl;
import com.torlelin.image.agent.appium.backend.commands.web.RefreshPage;
import com.torlelin.image.agent.appium.backend.commands.web.SwitchToWindow;
import com.torlelin.image.agent.appium.backend.commands.context.ContextHandlesHandler;
import com.torlelin.image.agent.appium.backend.commands.context.CurrentContextHandleHandler;
import com.torlelin.image.agent.appium.backend.commands.context.SwitchToContextHandler;
import com.torlelin.image.agent.appium.backend.commands.context.SwitchToContextWebHandler;
import com.torlelin.image.agent.appium.backend.commands.device2.CloseKeyboard;
import com.torlelin.image.agent.appium.backend.commands.device2.DragElement;
import com.torlelin.image.agent.appium.backend.commands.device2.GetDeviceState;
import com.torlelin.image.agent.appium.backend.commands.device2.LaunchApp;
import com.torlelin.image.agent.appium.backend.commands.device2.PerformDeviceAction;
import com.torlelin.image.agent.appium.backend.commands.device2.SetNetworkConditions;
import com.torlelin.image.agent.appium.backend.commands.device2.SetNetworkProfile;
import com.torlelin.image.agent.appium.backend.commands.device2.Sleep;
import com.torlelin.image.agent.appium.backend.commands.device2.Swipe;
import com.torlelin.image.agent.appium.backend.commands.device2.SwipeElement;
import com.torlelin.image.agent.appium.backend.commands.device.CurrentActivityHandler;
import com.torlelin.image.agent.appium.backend.commands.device.DeviceTimeHandler;
import com.torlelin.image.agent.appium.backend.commands.device.DeviceTimeWebHandler;
import com.torlelin.image.agent.appium.backend.commands.device.HideKeyboardHandler;
import com.torlelin.image.agent.appium.backend.commands.device.IsLockedHandler;
import com.torlelin.image.agent.appium.backend.commands.device.LockHandler;
import com.torlelin.image.agent.appium.backend.commands.device.LockWebHandler;
import com.torlelin.image.agent.appium.backend.commands.device.NetworkConnectionCommand;
import com.torlelin.image.agent.appium.backend.commands.device.NetworkConnectionHandler;
import com.torlelin.image.agent.appium.backend.commands.device.OpenNotificationsHandler;
import com.torlelin.image.agent.appium.backend.commands.device.OrientationCommand;
import com.torlelin.image.agent.appium.backend.commands.device.PerformMultiTouchHandler;
import com.torlelin.image.agent.appium.backend.commands.device.PerformTouchActionHandler;
import com.torlelin.image.agent.appium.backend.commands.device.PressKeyCodeHandler;
import com.torlelin.image.agent.appium.backend.commands.device.PushFileHandler;
import com.torlelin.image.agent.appium.backend.commands.device.RemoveAppHandler;
import com.torlelin.image.agent.appium.backend.commands.device.ScreenOrientationHandler;
import com.torlelin.image.agent.appium.backend.commands.device.SendKeysHandler;
import com.torlelin.image.agent.appium.backend.commands.device.SetLocationHandler;
import com.torlelin.image.agent.appium.backend.commands.device.ShakeCommand;
import com.torlelin.image.agent.appium.backend.commands.device.StartActivityHandler;
import com.torlelin.image.agent.appium.backend.commands.device.ToggleLocationServicesHandler;
import com.torlelin.image.agent.appium.backend.commands.device.UnlockHandler;
import com.torlelin.image.agent.appium.backend.commands.element.ElementAttributeCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementClickCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementCssPropertyCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementGetTextCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementIsDisplayedCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementIsEnabledCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementIsSelectedCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementLocationCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementRectCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementSendKeysCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementSendTextCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementSetValueCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementSizeCommand;
import com.torlelin.image.agent.appium.backend.commands.element.ElementTextCommand;
import com.torlelin.image.agent.appium.backend.commands.element.EnterKeyCommand;
import com.torlelin.image.agent.appium.backend.commands.element.UnimplementedCommand;
import com.torlelin.image.agent.appium.backend.commands.element2.FindChildElement;
import com.torlelin.image.agent.appium.backend.commands.element2.FindChildElements;
import com.torlelin.image.agent.appium.backend.commands.element2.FindElement;
import com.torlelin.image.agent.appium.backend.commands.element2.FindElements;
import com.torlelin.image.agent.appium.backend.commands.session.CreateSession;
import com.torlelin.image.agent.appium.backend.commands.session.CreateSessionWithAutomation;
import com.torlelin.image.agent.appium.backend.commands.session.QuitSession;
import com.torlelin.image.agent.appium.backend.commands.session.DeleteSession;
import com.torlelin.image.agent.appium.backend.commands.session.SetImplicitWait;
import com.torlelin.image.agent.appium.backend.commands.session.TakeScreenshot;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

/**
 * Each constant is one command's metadata record; ordinal() and values() follow declaration order,
 * so inserting or reordering constants changes both for any code that relies on position.
 */
public enum WebDriverCommand {
    /**
     * Session creation posts to /session, the only route here without a {sessionId} placeholder;
     * both capability maps are declared as raw Map, so this metadata says nothing about their
     * entry types.
     */
    NEW_SESSION("newSession", ImmutableMap.<String, Class<?>>of(
            "desiredCapabilities", Map.class, "requiredCapabilities", Map.class),
            Map.class, CreateSession.class, CreateSessionWithAutomation.class, RestRequest.post("/session"), true),
    /**
     * Both handler slots are null, so code that instantiates handlerClass or webHandlerClass must
     * check for null first; the same holds for every constant with an empty slot, such as
     * LONG_PRESS_KEY_CODE or CLOSE.
     */
    GET_SESSION("getSession", ImmutableMap.<String, Class<?>>of(),
            Map.class, null, null, RestRequest.get("/session/{sessionId}"), false),
    /**
     * The two slots hold different classes here, DeviceTimeHandler and DeviceTimeWebHandler, so
     * the handler chosen depends on which slot a caller reads.
     */
    GET_DEVICE_TIME("getDeviceTime", ImmutableMap.<String, Class<?>>of(),
            String.class, DeviceTimeHandler.class, DeviceTimeWebHandler.class, RestRequest.get("/session/{sessionId}/appium/device/system_time"), false),
    /**
     * The same class fills both slots, so the handler is the same whichever slot is read; bundleId
     * is the only declared parameter.
     */
    REMOVE_APP("removeApp", ImmutableMap.<String, Class<?>>of("bundleId", String.class),
            Void.class, RemoveAppHandler.class, RemoveAppHandler.class, RestRequest.post("/session/{sessionId}/appium/device/remove_app"), true),
    /**
     * The integer seconds parameter is declared, and the Relaunch classes, not the Close or Launch
     * ones, are the registered handlers for the background route.
     */
    RUN_APP_IN_BACKGROUND("runAppInBackground", ImmutableMap.<String, Class<?>>of(
            "seconds", Integer.class), Void.class, RelaunchAndroidApplication.class, RelaunchIosApplication.class,
            RestRequest.post("/session/{sessionId}/appium/app/background"), true),
    /**
     * handlerClass gets the Android-named class and webHandlerClass the iOS-named one, the same
     * pairing used by RUN_APP_IN_BACKGROUND, LAUNCH_APP and RESET_APP.
     */
    CLOSE_APP("closeApp", ImmutableMap.<String, Class<?>>of(), Void.class,
            CloseAndroidApplication.class, CloseIosApplication.class, RestRequest.post("/session/{sessionId}/appium/app/close"), true),
    /**
     * The builder keeps insertion order just as ImmutableMap.of does; a repeated key would make
     * build() throw, which fails initialization of the whole enum, so each name must be unique
     * within one constant.
     */
    START_ACTIVITY("startActivity", ImmutableMap.<String, Class<?>>builder()
            .put("appPackage", String.class)
            .put("appActivity", String.class)
            .put("appWaitPackage", String.class)
            .put("appWaitActivity", String.class)
            .put("dontStopAppOnReset", Boolean.class)
            .put("intentAction", String.class)
            .put("intentCategory", String.class)
            .put("intentFlags", String.class)
            .put("optionalIntentArguments", String.class)
            .build(), Void.class, StartActivityHandler.class, null, RestRequest.post("/session/{sessionId}/appium/device/start_activity"), true),
    /**
     * This is a Boolean query sent as a POST route, yet its flag is false, so the flag cannot be
     * inferred from the RestRequest verb.
     */
    IS_APP_INSTALLED("isAppInstalled", ImmutableMap.<String, Class<?>>of("bundleId", String.class),
            Boolean.class, IsApplicationInstalled.class, IsApplicationInstalled.class,
            RestRequest.post("/session/{sessionId}/appium/device/app_installed"), false),
    /**
     * appPath is carried as a plain String; the same InstallApplication class handles both slots.
     */
    INSTALL_APP("installApp", ImmutableMap.<String, Class<?>>of("appPath", String.class),
            Void.class, InstallApplication.class, InstallApplication.class, RestRequest.post("/session/{sessionId}/appium/device/install_app"), true),
    /**
     * The same HideKeyboardHandler fills both slots.
     */
    HIDE_KEYBOARD("hideKeyboard", ImmutableMap.<String, Class<?>>of(), Void.class,
            HideKeyboardHandler.class, HideKeyboardHandler.class, RestRequest.post("/session/{sessionId}/appium/device/hide_keyboard"), true),
    /**
     * Only handlerClass is set; webHandlerClass is null.
     */
    OPEN_NOTIFICATIONS("openNotifications", ImmutableMap.<String, Class<?>>of(), Void.class,
            OpenNotificationsHandler.class, null, RestRequest.post("/session/{sessionId}/appium/device/open_notifications"), true),
    /**
     * The response is declared as Long, unlike most getters here, which return String, Map or
     * Boolean.
     */
    GET_NETWORK_CONNECTION("getNetworkConnection", ImmutableMap.<String, Class<?>>of(), Long.class,
            NetworkConnectionHandler.class, null, RestRequest.get("/session/{sessionId}/network_connection"), false),
    /**
     * This posts to the same path that GET_NETWORK_CONNECTION reads with get, so the verb alone
     * separates the two routes; its flag is false even though the route is a POST.
     */
    SET_NETWORK_CONNECTION("setNetworkConnection", ImmutableMap.<String, Class<?>>of("name", String.class, "parameters", Map.class), Void.class,
            NetworkConnectionCommand.class, null, RestRequest.post("/session/{sessionId}/network_connection"), false),

    /**
     * GET_CURRENT_URL reads /url with get, while the GET constant further down posts to the same
     * path, so the verb is part of what identifies a route.
     */
    GET_CURRENT_URL("getCurrentUrl", ImmutableMap.<String, Class<?>>of(), String.class,
            GetCurrentUrl.class, GetCurrentUrl.class, RestRequest.get("/session/{sessionId}/url"), false),
    /**
     * The same GetPageTitle class serves both slots and the result is a String.
     */
    GET_TITLE("getTitle", ImmutableMap.<String, Class<?>>of(), String.class,
            GetPageTitle.class, GetPageTitle.class, RestRequest.get("/session/{sessionId}/title"), false),
    /**
     * The commandName is "currentActivity" without a get prefix, so any lookup by name must use
     * that exact string rather than the constant's name.
     */
    GET_CURRENT_ACTIVITY("currentActivity", ImmutableMap.<String, Class<?>>of(), String.class,
            CurrentActivityHandler.class, null, RestRequest.get("/session/{sessionId}/appium/device/current_activity"), false),
    /**
     * LOCK takes seconds as an Integer and has separate classes in the two slots, LockHandler and
     * LockWebHandler.
     */
    LOCK("lock", ImmutableMap.<String, Class<?>>of("seconds", Integer.class), Void.class,
            LockHandler.class, LockWebHandler.class, RestRequest.post("/session/{sessionId}/appium/device/lock"), true),
    /**
     * Only the primary slot is filled; a caller reading webHandlerClass gets null.
     */
    UNLOCK("unlock", ImmutableMap.<String, Class<?>>of(), Void.class,
            UnlockHandler.class, null, RestRequest.post("/session/{sessionId}/appium/device/unlock"), true),
    /**
     * A Boolean query routed as POST with the flag false, which again shows that isPost is set
     * independently of the HTTP verb.
     */
    IS_LOCKED("isLocked", ImmutableMap.<String, Class<?>>of(), Boolean.class,
            IsLockedHandler.class, null, RestRequest.post("/session/{sessionId}/appium/device/is_locked"), false),
    /**
     * A state-changing POST whose flag is false; only handlerClass is set.
     */
    TOGGLE_LOCATION_SERVICES("toggleLocationServices", ImmutableMap.<String, Class<?>>of(), Void.class,
            ToggleLocationServicesHandler.class, null, RestRequest.post("/session/{sessionId}/appium/device/toggle_location_services"), false),
    /**
     * metastate is declared as OptionalInt, so isOptionalParam("metastate") returns true while
     * isOptionalParam("keycode") returns false.
     */
    PRESS_KEY_CODE("pressKeyCode", ImmutableMap.<String, Class<?>>of(
            "keycode", Integer.class,
            "metastate", OptionalInt.class), Void.class,
            PressKeyCodeHandler.class, null, RestRequest.post("/session/{sessionId}/appium/device/press_keycode"), true),
    /**
     * Same parameter shape as PRESS_KEY_CODE, metastate optional, but both handler slots are null.
     */
    LONG_PRESS_KEY_CODE("longPressKeyCode", ImmutableMap.<String, Class<?>>of(
            "keycode", Integer.class,
            "metastate", OptionalInt.class), Void.class,
            null, null, RestRequest.post("/session/{sessionId}/appium/device/long_press_keycode"), true),
    /**
     * The id parameter also names the {id} placeholder in the route, so the same key appears in
     * both the parameter map and the path template.
     */
    REPLACE_VALUE("replaceValue", ImmutableMap.<String, Class<?>>of(
            "id", String.class,
            "value", String.class), Void.class, null, null, RestRequest.post("/session/{sessionId}/appium/element/{id}/replace_value"), true),
    /**
     * This route sits under /appium/element/{id}/value, which differs from ELEMENT_SEND_KEYS's
     * /element/{id}/value, so the two constants map to separate paths.
     */
    SET_VALUE("setValue", ImmutableMap.<String, Class<?>>of(
            "id", String.class,
            "value", String.class), Void.class, null, null, RestRequest.post("/session/{sessionId}/appium/element/{id}/value"), true),
    /**
     * Both parameters are plain Strings and both handler slots are null.
     */
    END_TEST_COVERAGE("endTestCoverage", ImmutableMap.<String, Class<?>>of(
            "intent", String.class,
            "path", String.class), Void.class, null, null, RestRequest.post("/session/{sessionId}/appium/app/end_test_coverage"), false),
    /**
     * Both parameters are typed CommandStub, so isOptionalParam reports each as optional; within
     * this enum CommandStub appears only as this marker type.
     */
    GET_STRINGS("getStrings", ImmutableMap.<String, Class<?>>of(
            "language", CommandStub.class,
            "stringFile", CommandStub.class), Map.class, null, null, RestRequest.post("/session/{sessionId}/appium/app/strings"), false),
    /**
     * GET_SETTINGS reads the settings path with get and returns a String, while SET_SETTINGS posts
     * a Map to the same path.
     */
    GET_SETTINGS("getSettings", ImmutableMap.<String, Class<?>>of(), String.class,
            null, null, RestRequest.get("/session/{sessionId}/appium/settings"), false),
    /**
     * The settings argument is a raw Map, and both handler slots are null.
     */
    SET_SETTINGS("setSettings", ImmutableMap.<String, Class<?>>of(
            "settings", Map.class), Void.class,
            null, null, RestRequest.post("/session/{sessionId}/appium/settings"), false),
    /**
     * data is declared with the array class byte[].class, so a type check against this map expects
     * a byte array rather than a String.
     */
    PUSH_FILE("pushFile", ImmutableMap.<String, Class<?>>of(
            "path", String.class,
            "data", byte[].class), Void.class, PushFileHandler.class, null, RestRequest.post("/session/{sessionId}/appium/device/push_file"), false),
    /**
     * This POST route returns a String, and both handler slots are null.
     */
    PULL_FILE("pullFile", ImmutableMap.<String, Class<?>>of(
            "path", String.class), String.class, null, null, RestRequest.post("/session/{sessionId}/appium/device/pull_file"), false),
    /**
     * Same shape as PULL_FILE: one path parameter, a String response and no handlers.
     */
    PULL_FOLDER("pullFolder", ImmutableMap.<String, Class<?>>of(
            "path", String.class), String.class, null, null, RestRequest.post("/session/{sessionId}/appium/device/pull_folder"), false),

    /**
     * The no-argument launch uses the Android-named class in the primary slot and the iOS-named
     * class in the web slot.
     */
    LAUNCH_APP("launchApp", ImmutableMap.<String, Class<?>>of(), Void.class, LaunchAndroidApplication.class,
            LaunchIosApplication.class, RestRequest.post("/session/{sessionId}/appium/app/launch"), true),
    /**
     * The commandName is "reset", not "resetApp", and the handlers are the Restart classes.
     */
    RESET_APP("reset", ImmutableMap.<String, Class<?>>of(), Void.class, RestartAndroidApplication.class, RestartIosApplication.class, RestRequest.post("/session/{sessionId}/appium/app/reset"), true),
    /**
     * The response is declared as a raw List, and the same ContextHandlesHandler fills both slots.
     */
    GET_CONTEXT_HANDLES("getContextHandles", ImmutableMap.<String, Class<?>>of(), List.class,
            ContextHandlesHandler.class, ContextHandlesHandler.class, RestRequest.get("/session/{sessionId}/contexts"), false),
    /**
     * This posts to /context while GET_CURRENT_CONTEXT_HANDLE reads the same path with get, and it
     * declares a String response instead of Void.
     */
    SWITCH_TO_CONTEXT("switchToContext", ImmutableMap.<String, Class<?>>of(
            "name", String.class), String.class, SwitchToContextHandler.class, SwitchToContextWebHandler.class,
            RestRequest.post("/session/{sessionId}/context"), false),
    /**
     * The same handler serves both slots and returns the current context name as a String.
     */
    GET_CURRENT_CONTEXT_HANDLE("getCurrentContextHandle", ImmutableMap.<String, Class<?>>of(), String.class,
            CurrentContextHandleHandler.class, CurrentContextHandleHandler.class, RestRequest.get("/session/{sessionId}/context"), false),
    /**
     * The commandName is "screenshot" and the response is a String; TakeScreenshot fills both
     * slots.
     */
    GET_SCREENSHOT("screenshot", ImmutableMap.<String, Class<?>>of(), String.class,
            TakeScreenshot.class, TakeScreenshot.class, RestRequest.get("/session/{sessionId}/screenshot"), false),
    /**
     * Only webHandlerClass is set; handlerClass is null, the reverse of most one-sided entries.
     */
    SHAKE("shake", ImmutableMap.<String, Class<?>>of(), Void.class, null, ShakeCommand.class, RestRequest.post("/session/{sessionId}/appium/device/shake"), false),
    /**
     * The two slots hold different classes, OpenChromeUrl and OpenSafariUrl, and url is the only
     * parameter.
     */
    GET("get", ImmutableMap.<String, Class<?>>of(
            "url", String.class), Void.class, OpenChromeUrl.class, OpenSafariUrl.class, RestRequest.post("/session/{sessionId}/url"), true),
    /**
     * Back navigation uses NavigateBack in the primary slot and NavigateBackWeb in the web slot.
     */
    GO_BACK("goBack", ImmutableMap.<String, Class<?>>of(), Void.class, NavigateBack.class, NavigateBackWeb.class, RestRequest.post("/session/{sessionId}/back"), true),
    /**
     * The same NavigateForward class fills both slots.
     */
    GO_FORWARD("goForward", ImmutableMap.<String, Class<?>>of(), Void.class, NavigateForward.class, NavigateForward.class, RestRequest.post("/session/{sessionId}/forward"), true),
    /**
     * RefreshPage fills both slots and takes no parameters.
     */
    REFRESH("refresh", ImmutableMap.<String, Class<?>>of(), Void.class, RefreshPage.class, RefreshPage.class, RestRequest.post("/session/{sessionId}/refresh"), true),
    /**
     * The page source comes from GetVisualDump in both slots.
     */
    GET_PAGE_SOURCE("getPageSource", ImmutableMap.<String, Class<?>>of(), String.class,
            GetVisualDump.class, GetVisualDump.class, RestRequest.get("/session/{sessionId}/source"), false),
    /**
     * The route uses delete while the flag is true, so isPost cannot be read as "the HTTP verb is
     * POST".
     */
    QUIT("quit", ImmutableMap.<String, Class<?>>of(), Void.class, DeleteSession.class, QuitSession.class, RestRequest.delete("/session/{sessionId}"), true),
    /**
     * CLOSE sends delete to /window while SWITCH_TO_WINDOW posts to the same path; both handler
     * slots are null here.
     */
    CLOSE("close", ImmutableMap.<String, Class<?>>of(), Void.class, null, null, RestRequest.delete("/session/{sessionId}/window"), true),
    /**
     * args is declared as Object[] and the response as Object, so this metadata places no type
     * limit on script arguments or results.
     */
    EXECUTE_SCRIPT("executeScript", ImmutableMap.<String, Class<?>>of(
            "script", String.class,
            "args", Object[].class), Object.class,
            ExecuteScript.class, ExecuteScript.class, RestRequest.post("/session/{sessionId}/execute"), true),
    /**
     * Same parameter and response shape as EXECUTE_SCRIPT, but with no handlers registered.
     */
    EXECUTE_ASYNC_SCRIPT("executeAsyncScript", ImmutableMap.<String, Class<?>>of(
            "script", String.class,
            "args", Object[].class), Object.class,
            null, null, RestRequest.post("/session/{sessionId}/execute_async"), true),
    /**
     * The response is a raw List, and only handlerClass is set.
     */
    GET_WINDOW_HANDLES("getWindowHandles", ImmutableMap.<String, Class<?>>of(), List.class,
            GetWindowHandles.class, null, RestRequest.get("/session/{sessionId}/window_handles"), false),
    /**
     * Only the primary slot is filled; the result is one handle as a String.
     */
    GET_CURRENT_WINDOW_HANDLE("getCurrentWindowHandle", ImmutableMap.<String, Class<?>>of(), String.class,
            GetCurrentWindowHandle.class, null, RestRequest.get("/session/{sessionId}/window_handle"), false),
    /**
     * The name parameter carries the target window; the route posts to /window with no placeholder
     * for it.
     */
    SWITCH_TO_WINDOW("switchToWindow", ImmutableMap.<String, Class<?>>of(
            "name", String.class), Void.class, SwitchToWindow.class, SwitchToWindow.class, RestRequest.post("/session/{sessionId}/window"), true),
    /**
     * id is declared as a parameter, but the route has no {id} placeholder, so this parameter is
     * not part of the path.
     */
    SWITCH_TO_FRAME("switchToFrame", ImmutableMap.<String, Class<?>>of(
            "id", String.class), Void.class, null, null, RestRequest.post("/session/{sessionId}/frame"), true),
    /**
     * No parameters and no handlers; only the route and the flag are defined.
     */
    SWITCH_TO_PARENT_FRAME("switchToParentFrame", ImmutableMap.<String, Class<?>>of(), Void.class, null, null,
            RestRequest.post("/session/{sessionId}/frame/parent"), true),

    /**
     * The timeout is given as a type String plus a Long ms value; SetImplicitWait handles both
     * slots and the flag is false.
     */
    SET_TIMEOUT("setTimeout", ImmutableMap.<String, Class<?>>of("type", String.class, "ms", Long.class),
            Void.class, SetImplicitWait.class, SetImplicitWait.class, RestRequest.post("/session/{sessionId}/timeouts"), false),
    /**
     * windowHandle is both a declared parameter and a {windowHandle} placeholder, and the size
     * comes back as a Map.
     */
    GET_WINDOW_SIZE("getWindowSize", ImmutableMap.<String, Class<?>>of(
            "windowHandle", String.class), Map.class, GetWindowSize.class,
            GetWindowSize.class, RestRequest.get("/session/{sessionId}/window/{windowHandle}/size"), false),
    /**
     * actions is a raw List, so the element type of each touch step is not recorded here.
     */
    PERFORM_TOUCH_ACTION("performTouchAction", ImmutableMap.<String, Class<?>>of("actions", List.class),
            Void.class, PerformTouchActionHandler.class, PerformTouchActionHandler.class,
            RestRequest.post("/session/{sessionId}/touch/perform"), true),
    /**
     * Same shape as PERFORM_TOUCH_ACTION, but routed to the multi-touch path with its own handler.
     */
    PERFORM_MULTI_TOUCH("performMultiTouch", ImmutableMap.<String, Class<?>>of("actions", List.class),
            Void.class, PerformMultiTouchHandler.class, PerformMultiTouchHandler.class,
            RestRequest.post("/session/{sessionId}/touch/multi/perform"), true),
    /**
     * value is declared as CharSequence[].class, while ELEMENT_SEND_KEYS uses String[].class for
     * its value.
     */
    SEND_KEYS_TO_ACTIVE_ELEMENT("sendKeysToActiveElement", ImmutableMap.<String, Class<?>>of(
            "value", CharSequence[].class), Void.class,
            SendKeysHandler.class, SendKeysHandler.class, RestRequest.post("/session/{sessionId}/keys"), true),
    /**
     * The orientation is a String and OrientationCommand fills both slots.
     */
    SET_SCREEN_ORIENTATION("setScreenOrientation", ImmutableMap.<String, Class<?>>of(
            "orientation", String.class), Void.class, OrientationCommand.class, OrientationCommand.class,
            RestRequest.post("/session/{sessionId}/orientation"), true),
    /**
     * Read counterpart of SET_SCREEN_ORIENTATION on the same path, using get and returning a
     * String.
     */
    GET_SCREEN_ORIENTATION("getScreenOrientation", ImmutableMap.<String, Class<?>>of(), String.class,
            ScreenOrientationHandler.class, ScreenOrientationHandler.class, RestRequest.get("/session/{sessionId}/orientation"), false),
    /**
     * The commandName is "setLocation", and location is a raw Map; only handlerClass is set.
     */
    SET_GEO_LOCATION("setLocation", ImmutableMap.<String, Class<?>>of(
            "location", Map.class), Void.class, SetLocationHandler.class, null,
            RestRequest.post("/session/{sessionId}/location"), true),
    /**
     * Returns a Map and has no handlers in either slot.
     */
    GET_GEO_LOCATION("getLocation", ImmutableMap.<String, Class<?>>of(), Map.class,
            null, null, RestRequest.get("/session/{sessionId}/location"), false),

    /**
     * Two parameters fill two placeholders, {id} and {propertyName}; the commandName is
     * "getElementValueOfCssProperty".
     */
    ELEMENT_GET_CSS_VALUE("getElementValueOfCssProperty", ImmutableMap.<String, Class<?>>of(
            "id", String.class,
            "propertyName", String.class), String.class, ElementCssPropertyCommand.class, ElementCssPropertyCommand.class,
            RestRequest.get("/session/{sessionId}/element/{id}/css/{propertyName}"), false),
    /**
     * Element commands take the element id as a parameter and place it in the {id} segment of the
     * route.
     */
    ELEMENT_CLICK("clickElement", ImmutableMap.<String, Class<?>>of(
            "id", String.class), Void.class, ElementClickCommand.class, ElementClickCommand.class,
            RestRequest.post("/session/{sessionId}/element/{id}/click"), true),
    /**
     * Location is returned as a Map; ELEMENT_GET_RECT and ELEMENT_GET_SIZE below use the same
     * one-id, Map-response shape.
     */
    ELEMENT_GET_LOCATION("getElementLocation", ImmutableMap.<String, Class<?>>of(
            "id", String.class), Map.class, ElementLocationCommand.class, ElementLocationCommand.class,
            RestRequest.get("/session/{sessionId}/element/{id}/location"), false),
    /**
     * The rect route returns a Map and uses the same class in both slots.
     */
    ELEMENT_GET_RECT("getElementRect", ImmutableMap.<String, Class<?>>of(
            "id", String.class), Map.class, ElementRectCommand.class, ElementRectCommand.class,
            RestRequest.get("/session/{sessionId}/element/{id}/rect"), false),
    /**
     * The size route returns a Map through ElementSizeCommand.
     */
    ELEMENT_GET_SIZE("getElementSize", ImmutableMap.<String, Class<?>>of(
            "id", String.class), Map.class, ElementSizeCommand.class, ElementSizeCommand.class,
            RestRequest.get("/session/{sessionId}/element/{id}/size"), false),
    /**
     * The Boolean element queries here, displayed, enabled and selected, each map to their own
     * handler class.
     */
    ELEMENT_IS_DISPLAYED("isElementDisplayed", ImmutableMap.<String, Class<?>>of(
            "id", String.class), Boolean.class, ElementIsDisplayedCommand.class, ElementIsDisplayedCommand.class,
            RestRequest.get("/session/{sessionId}/element/{id}/displayed"), false),

    /**
     * The text is returned as a String through ElementGetTextCommand.
     */
    ELEMENT_GET_TEXT("getElementText", ImmutableMap.<String, Class<?>>of(
            "id", String.class), String.class, ElementGetTextCommand.class, ElementGetTextCommand.class,
            RestRequest.get("/session/{sessionId}/element/{id}/text"), false),
    /**
     * Boolean response through ElementIsEnabledCommand in both slots.
     */
    ELEMENT_IS_ENABLED("isElementEnabled", ImmutableMap.<String, Class<?>>of(
            "id", String.class), Boolean.class, ElementIsEnabledCommand.class, ElementIsEnabledCommand.class,
            RestRequest.get("/session/{sessionId}/element/{id}/enabled"), false),
    /**
     * Boolean response through ElementIsSelectedCommand in both slots.
     */
    ELEMENT_IS_SELECTED("isElementSelected", ImmutableMap.<String, Class<?>>of(
            "id", String.class), Boolean.class, ElementIsSelectedCommand.class, ElementIsSelectedCommand.class,
            RestRequest.get("/session/{sessionId}/element/{id}/selected"), false),
    /**
     * name is both a parameter and the {name} placeholder, next to {id}.
     */
    ELEMENT_GET_ATTRIBUTE("getElementAttribute", ImmutableMap.<String, Class<?>>of(
            "id", String.class, "name", String.class), String.class, ElementAttributeCommand.class, ElementAttributeCommand.class,
            RestRequest.get("/session/{sessionId}/element/{id}/attribute/{name}"), false),
    /**
     * The tag-name route is registered with ElementTextCommand in both slots.
     */
    ELEMENT_GET_TAG_NAME("getElementTagName", ImmutableMap.<String, Class<?>>of(
            "id", String.class), String.class, ElementTextCommand.class, ElementTextCommand.class,
            RestRequest.get("/session/{sessionId}/element/{id}/name"), false),
    /**
     * The two slots hold different classes, ElementSendKeysCommand and ElementSendTextCommand.
     */
    ELEMENT_CLEAR("clearElement", ImmutableMap.<String, Class<?>>of(
            "id", String.class), Void.class, ElementSendKeysCommand.class, ElementSendTextCommand.class,
            RestRequest.post("/session/{sessionId}/element/{id}/clear"), true),
    /**
     * value is declared as String[].class, so callers pass an array of strings rather than one
     * String.
     */
    ELEMENT_SEND_KEYS("sendKeysToElement", ImmutableMap.<String, Class<?>>of(
            "id", String.class, "value", String[].class), Void.class, ElementSetValueCommand.class, ElementSetValueCommand.class,
            RestRequest.post("/session/{sessionId}/element/{id}/value"), true),
    /**
     * EnterKeyCommand fills both slots for the submit route.
     */
    ELEMENT_SUBMIT("submitElement", ImmutableMap.<String, Class<?>>of(
            "id", String.class), Void.class, EnterKeyCommand.class, EnterKeyCommand.class,
            RestRequest.post("/session/{sessionId}/element/{id}/submit"), true),
    /**
     * The route places {id} after /screenshot/ rather than under /element/.
     */
    ELEMENT_SCREENSHOT("elementScreenshot", ImmutableMap.<String, Class<?>>of(
            "id", String.class), String.class, UnimplementedCommand.class, UnimplementedCommand.class,
            RestRequest.get("/session/{sessionId}/screenshot/{id}"), false),

    /**
     * A single match comes back as a Map, while FIND_ELEMENTS returns a List for the same
     * using/value pair.
     */
    FIND_ELEMENT("findElement", ImmutableMap.<String, Class<?>>of(
            "using", String.class, "value", String.class), Map.class, FindElement.class, FindElement.class,
            RestRequest.post("/session/{sessionId}/element"), false),
    /**
     * Same parameters as FIND_ELEMENT, but the response type is List.
     */
    FIND_ELEMENTS("findElements", ImmutableMap.<String, Class<?>>of(
            "using", String.class, "value", String.class), List.class, FindElements.class, FindElements.class,
            RestRequest.post("/session/{sessionId}/elements"), false),
    /**
     * The child search adds the parent id, which also fills the {id} placeholder, to the
     * using/value pair.
     */
    FIND_CHILD_ELEMENT("findChildElement", ImmutableMap.<String, Class<?>>of(
            "id", String.class, "using", String.class, "value", String.class), Map.class, FindChildElement.class, FindChildElement.class,
            RestRequest.post("/session/{sessionId}/element/{id}/element"), false),
    /**
     * The List counterpart of FIND_CHILD_ELEMENT, posted to the /elements suffix.
     */
    FIND_CHILD_ELEMENTS("findChildElements", ImmutableMap.<String, Class<?>>of(
            "id", String.class, "using", String.class, "value", String.class), List.class, FindChildElements.class, FindChildElements.class,
            RestRequest.post("/session/{sessionId}/element/{id}/elements"), false),

    /**
     * From here to the end every route is null, so code that builds a URL from urlTemplate must
     * handle null; this one takes a profile name and an Integer ms.
     */
    SET_NETWORK_CONDITIONS("setNetworkConditions", ImmutableMap.<String, Class<?>>of(
            "profileName", String.class, "ms", Integer.class), Void.class, SetNetworkProfile.class, SetNetworkProfile.class,
            null, false),
    /**
     * The same SetNetworkConditions class fills both slots, and there are no parameters.
     */
    CLEAR_NETWORK_CONDITIONS("clearNetworkConditions", ImmutableMap.<String, Class<?>>of(), Void.class, SetNetworkConditions.class, SetNetworkConditions.class,
            null, false),
    /**
     * The action name is a single String; the route is null and the flag is true.
     */
    DEVICE_ACTION("deviceAction", ImmutableMap.<String, Class<?>>of(
            "action", String.class), Void.class, PerformDeviceAction.class, PerformDeviceAction.class, null, true),
    /**
     * Returns a String with a null route and the flag false.
     */
    GET_DEVICES_INFORMATION("getDevicesInformation", ImmutableMap.<String, Class<?>>of(), String.class,
            GetDeviceState.class, GetDeviceState.class, null, false),
    /**
     * ms is an Integer, so the largest value it can carry is Integer.MAX_VALUE milliseconds.
     */
    SLEEP("sleep", ImmutableMap.<String, Class<?>>of(
            "ms", Integer.class), Void.class, Sleep.class, Sleep.class, null, false),
    /**
     * CloseKeyboard fills both slots; it sits beside HIDE_KEYBOARD, which has a REST route.
     */
    CLOSE_KEYBOARD("closeKeyboard", ImmutableMap.<String, Class<?>>of(), Void.class, CloseKeyboard.class, CloseKeyboard.class, null, true),

    /**
     * Only webHandlerClass is set, as with SHAKE, and the route is null.
     */
    LAUNCH_APP_BUNDLE_ID("launchAppBundleId", ImmutableMap.<String, Class<?>>of(
            "bundleId", String.class), Void.class, null, LaunchApp.class, null, true),
    /**
     * Four parameters, with the element found by using/value and moved by Integer offsets;
     * ImmutableMap.of keeps their order.
     */
    DRAG("drag", ImmutableMap.<String, Class<?>>of(
            "using", String.class, "value", String.class, "offsetX", Integer.class, "offsetY", Integer.class), Void.class,
            DragElement.class, DragElement.class, null, true),

    /**
     * Eight parameters built in insertion order; doClick is declared as Integer, not Boolean.
     */
    SWIPE_WHILE_NOT_FOUND("swipeWhileNotFound", ImmutableMap.<String, Class<?>>builder()
            .put("using", String.class)
            .put("value", String.class)
            .put("direction", String.class)
            .put("offset", Integer.class)
            .put("duration", Integer.class)
            .put("delay", Integer.class)
            .put("maxSwipeRounds", Integer.class)
            .put("doClick", Integer.class).build(), Void.class,
            SwipeElement.class, SwipeElement.class, null, true),
    /**
     * Direction, offset and duration match the first fields of SWIPE_WHILE_NOT_FOUND, without
     * locator or loop settings.
     */
    SWIPE("swipe", ImmutableMap.<String, Class<?>>of(
            "direction", String.class,
            "offset", Integer.class,
            "duration", Integer.class), Void.class,
            Swipe.class, Swipe.class, null, true),
    /**
     * The lone semicolon ends the constant list, which Java requires because fields and a method
     * follow.
     */
    ;
    /**
     * Name string carried by each command; it does not always match the constant name, for example
     * RESET_APP uses "reset".
     */
    public final String commandName;
    /**
     * Ordered name-to-type map; ImmutableMap rejects null keys and null values, so every parameter
     * must have a non-null type.
     */
    public final ImmutableMap<String, Class<?>> parameterTypes;
    /**
     * Declared result class; Void.class marks commands that return nothing, and raw Map or List
     * are used for structured results.
     */
    public final Class<?> responseType;
    /**
     * Primary handler class; may be null, as in GET_SESSION or SHAKE.
     */
    public final Class<? extends BaseCommand> handlerClass;
    /**
     * Second handler class; may be null, as in START_ACTIVITY or GET_WINDOW_HANDLES.
     */
    public final Class<? extends BaseCommand> webHandlerClass;
    /**
     * Route template, or null for commands without a REST path.
     */
    public final RestRequest urlTemplate;
    /**
     * Flag set per constant and independent of the RestRequest verb, for example true on QUIT's
     * delete and false on IS_LOCKED's post.
     */
    public final boolean isPost;

    /**
     * Enum constructors are implicitly private, so only the constants above create instances; no
     * argument is checked, and nulls are stored as given.
     */
    WebDriverCommand(String commandName, ImmutableMap<String, Class<?>> parameterTypes, Class<?> responseType,
                     Class<? extends BaseCommand> handlerClass, Class<? extends BaseCommand> webHandlerClass, RestRequest urlTemplate, boolean isPost) {
        // Plain assignments; fields are final, so each constant's metadata is fixed after class
        // initialization.
        this.commandName = commandName;
        this.parameterTypes = parameterTypes;
        this.responseType = responseType;
        this.handlerClass = handlerClass;
        this.webHandlerClass = webHandlerClass;
        this.urlTemplate = urlTemplate;
        this.isPost = isPost;
    }

    // Parameters declared as OptionalInt or CommandStub are treated as optional
    public boolean isOptionalParam(String name) {
        // A name not in the map makes get return null, and both equals checks below then return
        // false, so unknown names count as required.
        Class paramType = parameterTypes.get(name);
        // Example: for PRESS_KEY_CODE, "metastate" maps to OptionalInt and returns true, "keycode"
        // maps to Integer and returns false.
        return OptionalInt.class.equals(paramType) || CommandStub.class.equals(paramType);
    }
}
