package com.torlelin.image.agent.appium.backend.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.agent.appium.backend.commands.device.NetworkConnectionCommand;
import com.torlelin.image.agent.appium.backend.commands.device.NetworkConnectionHandler;
import com.torlelin.image.agent.appium.backend.commands.session.DeleteSession;

import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

/** The route table the WebDriver server attaches under /wd/hub. */
class WebDriverCommandTest {

    @Test
    void everyHandlerCanBeCreatedTheWayTheExecutorCreatesIt() throws Exception {
        for (WebDriverCommand command : WebDriverCommand.values()) {
            // Checks both the native and the web handler; either may be null.
            for (Class<? extends BaseCommand> handler : new Class[] {command.handlerClass, command.webHandlerClass}) {
                if (handler == null) {
                    continue;
                }
                assertFalse(Modifier.isAbstract(handler.getModifiers()), command + " " + handler);
                // A handler whose first public constructor needs arguments, or that has none,
                // fails here as it would in the executor.
                assertTrue(handler.getConstructors()[0].newInstance() instanceof BaseCommand, command.name());
            }
        }
    }

    @Test
    void networkConnectionRoutesReadAndWrite() {
        // Reading is GET, writing is POST and quitting is DELETE.
        assertEquals("get", WebDriverCommand.GET_NETWORK_CONNECTION.urlTemplate.getMethodName());
        assertEquals(NetworkConnectionHandler.class, WebDriverCommand.GET_NETWORK_CONNECTION.handlerClass);
        assertEquals("post", WebDriverCommand.SET_NETWORK_CONNECTION.urlTemplate.getMethodName());
        assertEquals(NetworkConnectionCommand.class, WebDriverCommand.SET_NETWORK_CONNECTION.handlerClass);
        assertEquals("delete", WebDriverCommand.QUIT.urlTemplate.getMethodName());
        assertEquals(DeleteSession.class, WebDriverCommand.QUIT.handlerClass);
        // metastate may be left out, keycode may not.
        assertTrue(WebDriverCommand.PRESS_KEY_CODE.isOptionalParam("metastate"));
        assertFalse(WebDriverCommand.PRESS_KEY_CODE.isOptionalParam("keycode"));
    }
}
