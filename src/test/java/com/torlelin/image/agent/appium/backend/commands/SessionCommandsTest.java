/*
 * Runs Android session commands the way the server does: each handler class is built reflectively
 * from the WebDriverCommand route table, wired to a proxy api, the session data and the executor,
 * and then executed. The proxy records every api call as "methodName[args]" and answers from small
 * in-memory tables: network settings, element properties, browser tabs, a screenshot file and a
 * find result. The tests drive commands through run() and assert on the returned CommandResponse
 * and on the exact recorded calls. The create/quit test instead goes through the executor with no
 * platform set, so NEW_SESSION builds its own session.
 */
package com.torlelin.image.agent.appium.backend.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityDefaults;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;
import com.torlelin.image.agent.appium.backend.state.SessionData;
import com.torlelin.image.agent.appium.cache.ElementCache;

import com.google.common.collect.ImmutableMap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Session commands run as the server runs them: created from the route table on one session's data. */
class SessionCommandsTest {

    /** Device settings and the calls made, kept by the api the commands talk to. */
    private final Map<String, Boolean> settings = new HashMap<>();
    /**
     * Every proxied api call in order, e.g. "launch[com.example/.Main, false, true]"; JUnit makes
     * a new test instance per method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    @TempDir
    Path dir;
    /**
     * Only set by the screenshot test; the capture answer reads it, so any other test that
     * captures would hit a null here.
     */
    private Path screenFile;
    /**
     * Elements added here by a test are what getElementDataFromAppiumId returns, so element
     * commands resolve their ids against this cache.
     */
    private final ElementCache cache = new ElementCache();
    /**
     * Property values are strings, as a device reports them; the rect command must turn them into
     * the integers asserted later.
     */
    private final Map<Object, String> properties = Map.of("x", "10", "y", "20", "width", "100", "height", "40", "content-desc", "Ok button");
    /**
     * A dynamic proxy implements every AppiumDriverApi method; unlisted methods fall to the
     * default branch and return an empty map.
     */
    private final AppiumDriverApi api = (AppiumDriverApi) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {AppiumDriverApi.class}, (proxy, method, args) -> {
                // Null args (a no-argument method) print as "[]", which gives "releaseClient[]" in
                // the quit assertion.
                calls.add(method.getName() + Arrays.toString(args == null ? new Object[0] : args));
                Map<String, Object> result = new HashMap<>();
                switch (method.getName()) {
                    case "setNetworkConnection":
                        // The boolean setting is stored under the name the command passes, so a
                        // later getNetworkConnection with the same name reads it back as "true" or
                        // "false".
                        settings.put((String) args[0], (Boolean) args[1]);
                        break;
                    case "getNetworkConnection":
                        // An unset name reads as "false" instead of null.
                        result.put("text", String.valueOf(settings.getOrDefault(args[0], false)));
                        break;
                    case "capture":
                        // The command gets a success flag plus the path of the image it must load;
                        // that path is screenFile.
                        result.put("status", "true");
                        result.put("outFile", screenFile.toString());
                        break;
                    case "install":
                        // The install answer supplies the package and launch activity, which the
                        // session joins into "com.example/.Main" for the launch call.
                        result.put("Package", "com.example");
                        result.put("Main Activity", ".Main");
                        break;
                    case "getElementDataFromAppiumId":
                        // Returns the cache entry itself, not a map, so element commands receive
                        // whatever ElementCache stored for the id.
                        return cache.getById((String) args[0]);
                    case "elementGetProperty":
                        // The fourth argument is the property name; a name missing from the map
                        // yields a null text.
                        result.put("text", properties.get(args[3]));
                        break;
                    case "getBrowserTabIdList":
                        // The tab ids come back unsorted, with the current tab "tab-b" first.
                        result.put("textArray", new String[] {"tab-b", "tab-a"});
                        break;
                    case "getCurrentBrowserTabId":
                        result.put("text", "tab-b");
                        break;
                    case "getDeviceProperty":
                        result.put("text", "Landscape");
                        break;
                    case "findElements":
                        return "//*[@text='OK']".equals(args[3]) ? Arrays.asList("11", "12") : new ArrayList<String>();
                    default:
                }
                return result;
            });
    /**
     * One session per test with default capabilities; its target backend is chosen lazily by
     * run().
     */
    private final SessionData session = new SessionData(CapabilityDefaults.withDefaults(new HashMap<>()));

    /** Creates the Android handlers on the session data the create command starts, as the server's executor does. */
    private final CommandExecutor2 executor = new CommandExecutor2() {
        private SessionData platform;

        @Override public void reset() { platform = null; }

        @Override public void setPlatform(SessionData platform) { this.platform = platform; }

        @Override public CommandRunner createCommand(WebDriverCommand command) { return createCommand(command, ImmutableMap.of()); }

        @Override public CommandRunner createCommand(WebDriverCommand command, ImmutableMap<String, Object> params) {
            try {
                // Takes the first public constructor and calls it with no arguments, so each
                // handler class must declare a no-argument constructor first.
                BaseCommand handler = (BaseCommand) command.handlerClass.getConstructors()[0].newInstance();
                handler.setApi(api);
                handler.setPlatform(platform);
                handler.setParams(params);
                // Handlers get the executor back so that one command can create and run others on
                // the same platform.
                handler.setExecutor(this);
                return handler;
            } catch (ReflectiveOperationException e) {
                // Reflection failures become unchecked so that createCommand keeps its signature;
                // they point to a broken route-table entry, not a command error.
                throw new IllegalStateException(e);
            }
        }
    };

    @Test
    void sessionInstallsAndLaunchesTheAppAndQuitRemovesItAfterAFullReset() {
        Map<String, Object> caps = new HashMap<>();
        caps.put("app", "/tmp/app.apk");
        caps.put("fullReset", true);
        CommandResponse created = executor.createCommand(WebDriverCommand.NEW_SESSION,
                ImmutableMap.of("desiredCapabilities", caps)).execute();
        assertEquals(0, created.status);
        assertEquals("com.example", ((Map<?, ?>) created.value).get("appPackage"));
        assertTrue(calls.contains("install[/tmp/app.apk, false, false]"), calls.toString());
        // With fullReset, the app is installed before it is launched; the third launch argument
        // here is true, whereas background relaunch passes false.
        assertTrue(calls.contains("launch[com.example/.Main, false, true]"), calls.toString());

        calls.clear();
        assertEquals(0, executor.createCommand(WebDriverCommand.QUIT).execute().status);
        // The full-reset quit order is: clear data, uninstall, go home, then release the client
        // last.
        assertEquals(Arrays.asList("applicationClearData[com.example]", "uninstall[com.example]",
                "deviceAction[Home]", "releaseClient[]"), calls);
    }

    /**
     * Picks the backend once from the session's own capabilities, then points the executor at this
     * session before each command so handlers see its current state.
     */
    private CommandResponse run(WebDriverCommand command, Map<String, Object> params) throws Exception {
        if (session.getTarget() == null) {
            session.setTarget(CapabilityParser.selectBackend(session.transform(m -> m)));
        }
        executor.setPlatform(session);
        return executor.createCommand(command, ImmutableMap.copyOf(params)).execute();
    }

    @Test
    void networkConnectionIsSetAndReadBack() throws Exception {
        Map<String, Object> type = new HashMap<>();
        // A JSON number arrives as a Double, e.g. 6.0; the read-back below is the Long 6.
        type.put("type", 6.0);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "network_connection");
        params.put("parameters", type);
        assertEquals(0, run(WebDriverCommand.SET_NETWORK_CONNECTION, params).status);
        // The setting is rebuilt from the device flags the set stored; 6 reads back as 6L.
        assertEquals(6L, run(WebDriverCommand.GET_NETWORK_CONNECTION, new HashMap<>()).value);

        // An Integer 1 is accepted as well as a Double, and it replaces the earlier setting
        // entirely.
        type.put("type", 1);
        run(WebDriverCommand.SET_NETWORK_CONNECTION, params);
        assertEquals(1L, run(WebDriverCommand.GET_NETWORK_CONNECTION, new HashMap<>()).value);
    }

    @Test
    void findElementAsksTheAgentForTheTranslatedXpath() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("using", "link text");
        params.put("value", "OK");
        CommandResponse found = run(WebDriverCommand.FIND_ELEMENTS, params);
        assertEquals(Arrays.asList(Map.of("ELEMENT", "11"), Map.of("ELEMENT", "12")), found.value);
        assertTrue(calls.get(0).endsWith(", , xpath, //*[@text='OK']]"), calls.get(0));

        params.put("value", "Cancel");
        // "Cancel" gives an empty list; FIND_ELEMENT turns that into NO_SUCH_ELEMENT, whereas
        // FIND_ELEMENTS would return an empty list.
        assertEquals(ErrorCode.NO_SUCH_ELEMENT.code, run(WebDriverCommand.FIND_ELEMENT, params).status);
    }

    @Test
    void aCommandMissingAParameterAnswersUnknownError() throws Exception {
        // Without "parameters" the command fails inside its handler, and the failure comes back as
        // UNHANDLED_ERROR rather than as an exception.
        assertEquals(ErrorCode.UNHANDLED_ERROR.code, run(WebDriverCommand.SET_NETWORK_CONNECTION, Map.of("name", "network_connection")).status);
    }

    @Test
    void findChildElementWithNoMatchAnswersNoSuchElement() throws Exception {
        // The returned id names the cached parent; the child search for "Cancel" finds nothing
        // under it.
        String id = cache.add(BaseStrategy.newAndroid(), "(//*[@text='OK'])[1]", null);
        assertEquals(ErrorCode.NO_SUCH_ELEMENT.code,
                run(WebDriverCommand.FIND_CHILD_ELEMENT, Map.of("id", id, "using", "link text", "value", "Cancel")).status);
    }

    @Test
    void contextSwitchChangesTheLocatorTarget() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "WEBVIEW_1");
        assertEquals("WEBVIEW_1", run(WebDriverCommand.SWITCH_TO_CONTEXT, params).value);
        // Switching to a WEBVIEW context changes the session's locator target to web, which later
        // finds use.
        assertTrue(session.getTarget().isWeb());
        assertEquals("WEBVIEW_1", run(WebDriverCommand.GET_CURRENT_CONTEXT_HANDLE, new HashMap<>()).value);
        assertEquals(Arrays.asList("NATIVE_APP", "WEBVIEW_1"), run(WebDriverCommand.GET_CONTEXT_HANDLES, new HashMap<>()).value);

        params.put("name", "FLUTTER");
        // Only NATIVE_APP and the WEBVIEW handles are accepted; any other name answers
        // NO_SUCH_CONTEXT.
        assertEquals(ErrorCode.NO_SUCH_CONTEXT.code, run(WebDriverCommand.SWITCH_TO_CONTEXT, params).status);
    }

    @Test
    void elementActionsGoToTheCachedElementInItsZone() throws Exception {
        String id = cache.add(BaseStrategy.newAndroid(), "(//*[@text='OK'])[1]", null);
        assertEquals(0, run(WebDriverCommand.ELEMENT_CLICK, Map.of("id", id)).status);
        // The string properties "10", "20", "100" and "40" come back as Integers in the rect.
        assertEquals(Map.of("x", 10, "y", 20, "width", 100, "height", 40), run(WebDriverCommand.ELEMENT_GET_RECT, Map.of("id", id)).value);
        assertEquals("Ok button", run(WebDriverCommand.ELEMENT_GET_ATTRIBUTE, Map.of("id", id, "name", "name")).value);
        // The value "[abc]" is sent as the text abc, without its brackets.
        run(WebDriverCommand.ELEMENT_SEND_KEYS, Map.of("id", id, "value", "[abc]"));
        // Element actions address the cached element as "xpath=" plus its stored expression, in
        // the NATIVE zone.
        assertTrue(calls.contains("click[NATIVE, xpath=(//*[@text='OK'])[1], 0, 1]"), calls.toString());
        assertTrue(calls.contains("elementSendText[NATIVE, xpath=(//*[@text='OK'])[1], 0, abc]"), calls.toString());
    }

    @Test
    void openingAUrlLaunchesChromeAndSwitchesToTheWebContext() throws Exception {
        run(WebDriverCommand.GET, Map.of("url", "127.0.0.1/index.html"));
        // A URL opens as "chrome:" plus the URL, with both launch flags false, and the target
        // becomes web.
        assertTrue(calls.contains("launch[chrome:127.0.0.1/index.html, false, false]"), calls.toString());
        assertTrue(session.getTarget().isWeb());
        // Handles are numbered CDwindow-0, CDwindow-1; the current "tab-b" comes out as CDwindow-1
        // even though it is first in the reply, so the numbering does not follow the reply's
        // order.
        assertEquals(Arrays.asList("CDwindow-0", "CDwindow-1"), run(WebDriverCommand.GET_WINDOW_HANDLES, Map.of()).value);
        assertEquals("CDwindow-1", run(WebDriverCommand.GET_CURRENT_WINDOW_HANDLE, Map.of()).value);
    }

    @Test
    void deviceCommandsBecomeDeviceActions() throws Exception {
        run(WebDriverCommand.SET_SCREEN_ORIENTATION, Map.of("orientation", "LANDSCAPE"));
        // The device reports "Landscape", and the command answers it upper-cased.
        assertEquals("LANDSCAPE", run(WebDriverCommand.GET_SCREEN_ORIENTATION, Map.of()).value);
        run(WebDriverCommand.SWIPE, Map.of("direction", "Down", "offset", 100.0, "duration", 500.0));
        run(WebDriverCommand.LOCK, Map.of("seconds", 2.0));
        // The exact list proves that the orientation read triggers no other call, that swipe
        // numbers lose their decimals (100.0 becomes 100), and that 2.0 seconds becomes
        // sleep[2000] between lock and unlock.
        assertEquals(Arrays.asList("deviceAction[Landscape]", "getDeviceProperty[orientation]", "swipe[Down, 100, 500]",
                "deviceAction[Lock]", "sleep[2000]", "deviceAction[Unlock]"), calls);
    }

    @Test
    void backgroundSendsTheAppHomeAndLaunchesItAgain() throws Exception {
        // Background relaunch reads package and activity from the session params, not from an
        // install.
        session.putParam("appPackage", "com.example");
        session.putParam("appActivity", ".Main");
        // Sends home, sleeps for the given time (1.0 s becomes 1000 ms), then relaunches with both
        // launch flags false.
        run(WebDriverCommand.RUN_APP_IN_BACKGROUND, Map.of("seconds", 1.0));
        assertEquals(Arrays.asList("deviceAction[Home]", "sleep[1000]", "launch[com.example/.Main, false, false]"), calls);
    }

    @Test
    void screenshotComesBackAsBase64Png() throws Exception {
        screenFile = dir.resolve("screen.jpg");
        // The capture file is a 4×3 JPEG, so the PNG below must come from re-encoding it.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", screenFile.toFile());
        String encoded = (String) run(WebDriverCommand.GET_SCREENSHOT, Map.of()).value;
        byte[] png = Base64.getDecoder().decode(encoded);
        // Bytes 1 to 3 of a PNG signature spell "PNG".
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        assertEquals(4, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
    }
}
