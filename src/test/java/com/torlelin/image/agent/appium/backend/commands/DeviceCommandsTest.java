package com.torlelin.image.agent.appium.backend.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityDefaults;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.state.SessionData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Session commands run as the server runs them: created from the route table on one session's data. */
class DeviceCommandsTest {

    /** Device settings and the calls made, kept by the api the commands talk to. */
    private final Map<String, Boolean> settings = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    private final AppiumDriverApi api = (AppiumDriverApi) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {AppiumDriverApi.class}, (proxy, method, args) -> {
                calls.add(method.getName() + Arrays.toString(args));
                Map<String, Object> result = new HashMap<>();
                switch (method.getName()) {
                    case "setNetworkConnection":
                        settings.put((String) args[0], (Boolean) args[1]);
                        break;
                    case "getNetworkConnection":
                        result.put("text", String.valueOf(settings.getOrDefault(args[0], false)));
                        break;
                    case "findElements":
                        return "//*[@text='OK']".equals(args[3]) ? Arrays.asList("11", "12") : new ArrayList<String>();
                    default:
                }
                return result;
            });
    private final SessionData session = new SessionData(CapabilityDefaults.withDefaults(new HashMap<>()));

    private CommandResponse run(WebDriverCommand command, Map<String, Object> params) throws Exception {
        if (session.getTarget() == null) {
            session.setTarget(CapabilityParser.selectBackend(session.transform(m -> m)));
        }
        BaseCommand handler = (BaseCommand) command.handlerClass.getConstructors()[0].newInstance();
        handler.setApi(api);
        handler.setPlatform(session);
        handler.setParams(params);
        return handler.execute();
    }

    @Test
    void networkConnectionIsSetAndReadBack() throws Exception {
        Map<String, Object> type = new HashMap<>();
        type.put("type", 6.0);
        Map<String, Object> params = new HashMap<>();
        params.put("name", "network_connection");
        params.put("parameters", type);
        assertEquals(0, run(WebDriverCommand.SET_NETWORK_CONNECTION, params).status);
        assertEquals(6L, run(WebDriverCommand.GET_NETWORK_CONNECTION, new HashMap<>()).value);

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
        assertEquals(ErrorCode.NO_SUCH_ELEMENT.code, run(WebDriverCommand.FIND_ELEMENT, params).status);
    }

    @Test
    void contextSwitchChangesTheLocatorTarget() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "WEBVIEW_1");
        assertEquals("WEBVIEW_1", run(WebDriverCommand.SWITCH_TO_CONTEXT, params).value);
        assertTrue(session.getTarget().isWeb());
        assertEquals("WEBVIEW_1", run(WebDriverCommand.GET_CURRENT_CONTEXT_HANDLE, new HashMap<>()).value);
        assertEquals(Arrays.asList("NATIVE_APP", "WEBVIEW_1"), run(WebDriverCommand.GET_CONTEXT_HANDLES, new HashMap<>()).value);

        params.put("name", "FLUTTER");
        assertEquals(ErrorCode.NO_SUCH_CONTEXT.code, run(WebDriverCommand.SWITCH_TO_CONTEXT, params).status);
    }
}
