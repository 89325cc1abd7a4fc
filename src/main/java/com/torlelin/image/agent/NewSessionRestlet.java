/*
 * Creates a new WebDriver session. After the method check it reads desiredCapabilities from the
 * JSON body and creates a controller under a fresh UUID-based name. It then locks a device on a
 * worker, a pre-reserved one in legacy mode and otherwise one found by a device query built from
 * the capabilities, and starts a manager test whose report URL is added to the capabilities.
 * Finally it picks an Android or iOS command factory from the OS text in the lock result, stores
 * it in the server's session map, and runs the command with the capabilities.
 */
package com.torlelin.image.agent;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;
import com.torlelin.image.agent.appium.backend.commands.CommandResponse;
import com.torlelin.image.agent.appium.backend.commands.CommandExecutor2;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandRunner;
import com.torlelin.image.agent.appium.DeviceQuery;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.restlet.Request;
import org.restlet.Response;

@SuppressWarnings("unchecked")
class NewSessionRestlet extends CommandRestlet
{
    final AppiumServer agent;

    public NewSessionRestlet(AppiumServer agent, WebDriverCommand commandSpec)
    {
        super(agent, commandSpec);
        this.agent = agent;
    }

    @Override
    public void handle(Request request, Response response)
    {
        // Uses handleBase rather than super.handle, so CommandRestlet's session lookup is skipped;
        // that lookup would fail for a session not created yet.
        super.handleBase(request, response);

        if (!checkCommandMethod(request, response)) {
            return;
        }
        AgentCommands agentCommands;
        boolean isAndroid = false;
        Map<String, Object> capabilities = null;

        String body = request.getEntityAsText();

        capabilities = parseCapabilities(body);
        // newCommandTimeout from the capabilities goes through AppiumServer.toTimeoutMillis before
        // reaching the controller.
        Integer commandTimeout = AppiumServer.toTimeoutMillis(capabilities.get("newCommandTimeout"));
        String deviceQuery = new DeviceQuery(capabilities).getDeviceQuery();

        String sessionId = newSessionId();
        String agentSessionName = "clientID:jsonwp:version=1.00:" + sessionId;
        agentCommands = agent.agentContext.getOrCreateController(null,
                        agentSessionName, commandTimeout);
        agentCommands.setAppiumStMode();

        boolean isLegacyMode = StudioConfig.legacyMode;

        AppiumServer._log.debug("Appium request to init session with desiredCapabilities " + body);

        Map<String, Object> result = null;
        Future lockFuture = TaskExecutor.getInstance().submit("lock-device", () -> {
            return isLegacyMode ?
                            agentCommands.lockPreReservedDevice(299000)
                            : agentCommands.lockDevice(deviceQuery);
        });

        // The session is flagged as running while the lock worker is awaited for up to 300
        // seconds. On interruption, failure or timeout the worker is cancelled and status 33 is
        // written.
        ControllerManager.getInstance().setRunning(agentSessionName, true);
        try {
            result = (Map<String, Object>)lockFuture.get(300L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            lockFuture.cancel(true);
            writeResult(sessionId, new CommandResponse(33, null), response);
            return;
        }
        ControllerManager.getInstance().setRunning(agentSessionName, false);

        agentCommands.setCapabilities(capabilities);
        // Capabilities are set on the controller before the manager test is created. If the
        // 20-second wait for the report URL fails or times out, the session goes on without
        // reportUrl.
        Future<String> createTestFuture = TaskExecutor.getInstance().submit("create-test-manager", () -> {
            return agentCommands.createNewManagerTest();
        });
        String reportUrl = null;
        try {
            reportUrl = createTestFuture.get(20, TimeUnit.SECONDS);
            if (reportUrl != null) {
                capabilities.put("reportUrl", reportUrl);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            createTestFuture.cancel(true);
        }

        // A lock result with no status key, or no result at all, counts as success; only an
        // explicit false stops with status 33.
        boolean status = result != null && result.containsKey("status") ? (Boolean)result.get("status") : true;

        if (!status) {
            AppiumServer._log.error("Could not find device");
            writeResult(sessionId, new CommandResponse(33, null), response);
            return;
        }
        // The lock result text carries the device OS after "OS: "
        if (result != null && result.get("text") != null) {
            String resultStr = result.get("text").toString();
            String deviceOs = "OS: ";
            int index = resultStr.indexOf(deviceOs);
            // The check is index > 0, so text that starts with "OS: " is treated as a failed lock.
            // For "... OS: Android 13" the tail starts with Android and isAndroid becomes true;
            // any other OS selects the iOS factory.
            if (index > 0) {
                isAndroid = (resultStr.substring(index + deviceOs.length()).startsWith("Android"));
            } else {
                AppiumServer._log.error("Could not lock device for execution with device query " + deviceQuery);
                writeResult(sessionId, new CommandResponse(33, null), response);
                return;
            }
        }

        // Double-checked lookup under this restlet's monitor, so only one factory is stored per
        // session id.
        if (agent.sessions.get(sessionId) == null) {
            synchronized (this) {
                if (agent.sessions.get(sessionId) == null) {
                    CommandExecutor2 factory = isAndroid
                                    ? CommandFactory.forAndroid((Controller) agentCommands)
                                    : CommandFactory.forIos((Controller) agentCommands);
                    agent.sessions.put(sessionId, factory);
                }
            }
        }
        // The command receives only desiredCapabilities, in a sorted immutable map, and its
        // response is written as returned.
        CommandRunner command = agent.sessions.get(sessionId).createCommand(
                        this.commandSpec,
                        (ImmutableMap) ImmutableSortedMap.of("desiredCapabilities", capabilities));
        CommandResponse cmdResponse = command.execute();

        AppiumServer._log.debug("Successfully created appium factory with sessionId " + sessionId);

        writeResult(sessionId, cmdResponse, response);
    }

    /**
     * Each session id is a random UUID string; the controller name is that id with the jsonwp
     * prefix.
     */
    String newSessionId()
    {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns null for an empty body and also when the body has no desiredCapabilities key;
     * otherwise it returns the nested object as Gson parsed it.
     */
    Map<String, Object> parseCapabilities(String body)
    {
        Gson gson = new Gson();
        Map<String, Object> params = gson.fromJson(body, Map.class);
        if (params == null) {
            return null;
        }
        return (Map<String, Object>)params.get("desiredCapabilities");
    }
}
