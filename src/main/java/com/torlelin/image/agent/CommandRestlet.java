/*
 * Serves one WebDriver command endpoint over Restlet. handle rejects a request whose HTTP method
 * differs from the command's URL template. executeCommand then checks that the session exists both
 * in the server's session map and as a controller, and builds an AppiumCommand from URL attributes
 * and the JSON body. It notifies the controller, runs the command on a TaskExecutor worker with an
 * optional timeout, and writes a JSON reply carrying sessionId, status and value. A nonzero status
 * is mapped through ErrorCode to a message and HTTP status, and subclasses reuse handleBase, the
 * method checks and the writers.
 */
package com.torlelin.image.agent;

import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;
import com.torlelin.image.agent.appium.backend.commands.CommandResponse;
import com.torlelin.image.agent.appium.backend.commands.CommandExecutor2;
import com.torlelin.image.agent.appium.backend.commands.CommandRunner;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

class CommandRestlet extends Restlet
{
    /**
     * Server whose sessions map and agentContext are shared with the other restlets; every session
     * lookup and controller call goes through it.
     */
    final AppiumServer agent;

    /**
     * Describes the endpoint: command name, URL template with its HTTP method, and the parameter
     * names expected in the body. CommandRoute also reads it when scoring routes.
     */
    protected WebDriverCommand commandSpec;

    public CommandRestlet(AppiumServer agent, WebDriverCommand commandSpec)
    {
        this.agent = agent;
        this.commandSpec = commandSpec;
    }

    @Override
    public void handle(Request request, Response response)
    {
        super.handle(request, response);

        if (!checkCommandMethod(request, response)) {
            return;
        }

        executeCommand(request, response);
    }

    /**
     * Lets subclasses that override handle reach Restlet.handle directly, skipping this class's
     * method check and command execution.
     */
    protected void handleBase(Request request, Response response)
    {
        super.handle(request, response);
    }

    private void executeCommand(Request request, Response response)
    {
        String sessionId = getSessionId(request);
        String agentSessionName = null;
        if (sessionId != null) {
            // The controller name uses the same prefix as NewSessionRestlet and
            // SessionsListRestlet, so all three look up the same controller for a session id.
            agentSessionName = "clientID:jsonwp:version=1.00:" + sessionId;
        }

        // A session must be present in both agent.sessions and the agent context. If the URL has
        // no sessionId or either lookup fails, the reply is a NO_SUCH_SESSION error from
        // writeResult.
        if (sessionId == null || agent.sessions.get(sessionId) == null || agent.agentContext.findController(agentSessionName) == null) {
            writeResult(sessionId, CommandResponse.fromError(ErrorCode.NO_SUCH_SESSION), response);
            return;
        }

        AppiumCommand command = null;
        try {
            command = buildCommand(request);
        } catch (InvalidParameterException e) {
            AppiumServer._log.error("Request does not contain expected parameters", e);
            // When a parameter is missing, a log entry is written and the response is marked as a
            // bad request.
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
            return;
        }

        AppiumServer._log.debug("Appium-SessionId:" + sessionId + ") About to execute " + command.toString());
        // The controller is notified before execution, and runCommand's finally block runs the
        // post-execution check afterwards, so each executed command is bracketed by both calls.
        dispatchCommand(agentSessionName, command);
        CommandResponse res = runCommand(sessionId, agentSessionName, command);
        AppiumServer._log.debug("Appium-SessionId:" + sessionId + ") Finished execution of " + command.toString() + ". StatusCode=" + res.status);
        writeResult(sessionId, res, response);
    }

    protected boolean checkCommandMethod(Request request, Response response)
    {
        String method = request.getMethod().getName();
        // The method name is compared case-insensitively with the template's method, so GET and
        // get both pass. A mismatch sets 405 and returns false.
        if (method == null || !method.equalsIgnoreCase(commandSpec.urlTemplate.getMethodName())) {
            AppiumServer._log.debug("URL " + request.getHostRef() + " does not support this method " + method);
            response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does the same check as checkCommandMethod, but against a method name given by the caller
     * rather than the one in commandSpec.
     */
    protected boolean checkMethodAllowed(Request request, Response response, String allowedMethods)
    {
        String method = request.getMethod().getName();
        if (method == null || !method.equalsIgnoreCase(allowedMethods)) {
            AppiumServer._log.debug("URL " + request.getHostRef() + " does not support this method " + method);
            response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
            return false;
        } else {
            return true;
        }
    }

    protected Set<String> extractUrlParams(WebDriverCommand commandSpec)
    {
        Set<String> params = new HashSet<String>();
        if (commandSpec.urlTemplate == null || commandSpec.urlTemplate.getUrl() == null) {
            return params;
        }

        // Collects the names of the {placeholders} in the URL template
        String template = commandSpec.urlTemplate.getUrl();
        // The non-greedy match takes each brace pair separately. For example,
        // /session/{sessionId}/element/{id} yields sessionId and id once the braces are stripped.
        Pattern pattern = Pattern.compile("\\{.*?\\}");
        Matcher matcher = pattern.matcher(template);
        while (matcher.find()) {
            String param = matcher.group(0);
            params.add(param.substring(1, param.length() - 1));
        }

        return params;
    }

    /**
     * Builds the command in two passes. First come the URL placeholders, each required and looked
     * up by exact name and then by lower-cased name. Then every name in parameterTypes is read
     * from the JSON body, skipping names already taken from the URL. A missing required value
     * throws InvalidParameterException, which executeCommand turns into a 400 reply.
     */
    protected AppiumCommand buildCommand(Request request)
    {
        AppiumCommand commandData = new AppiumCommand(agent);
        commandData.methodName = commandSpec.commandName;
        commandData.parameters = new HashMap<String, Object>();
        Map<String, Object> requestAttrs = request.getAttributes();

        Set<String> urlParams = extractUrlParams(commandSpec);
        for (String param : urlParams) {
            Object value = requestAttrs.get(param);
            if (value == null) {
                value = requestAttrs.get(param.toLowerCase());
            }
            if (value == null) {
                throw new InvalidParameterException("Missing parameter " + param);
            } else {
                commandData.parameters.put(param, value);
            }
        }

        String body = request.getEntityAsText();
        Gson gson = new Gson();
        // Gson parses into a plain Map, so JSON numbers arrive as Double and nested objects as
        // maps. An empty body gives null, which is replaced by an empty map below.
        Map<String, Object> params = gson.fromJson(body, Map.class);
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        for (String param : commandSpec.parameterTypes.keySet()) {
            if (commandData.parameters.containsKey(param)) {
                continue;
            }
            Object value = params.get(param);
            if (value == null) {
                value = params.get(param.toLowerCase());
            }
            // Optional parameters that are absent are left out of the map rather than stored as
            // null.
            if (value == null && !commandSpec.isOptionalParam(param)) {
                throw new InvalidParameterException("Missing parameter " + param);
            } else if (value != null) {
                commandData.parameters.put(param, value);
            }
        }
        return commandData;
    }

    protected String getSessionId(Request request)
    {
        Object value = request.getAttributes().get("sessionId");
        // The attribute comes from the sessionId variable of the matched URL template; a route
        // without that placeholder gives null.
        return value == null ? null : value.toString();
    }

    private void dispatchCommand(String agentSessionName, AppiumCommand command)
    {
        // Gets or creates the session's controller with the command name, then passes the
        // parameter values as strings. Their order in the list follows the HashMap's iteration
        // order, not the URL or body order.
        AgentCommands agentCommands = agent.agentContext.getOrCreateController(command.methodName,
                        agentSessionName, null);
        List<String> commandParameters = new ArrayList<>();
        if (command.parameters != null && !command.parameters.isEmpty()) {
            commandParameters = command.parameters.values().stream().map(x -> x.toString()).collect(Collectors.toList());
        }

        agent.agentContext.notifyBeforeExecution(agentCommands, agentSessionName, command.methodName, commandParameters);
    }

    private CommandResponse runCommand(String sessionId, String agentSessionName, AppiumCommand command)
    {
        CommandResponse res = null;
        CommandExecutor2 factory = agent.sessions.get(sessionId);

        if (factory == null) {
            return res;
        }
        // Copies the parameters into an immutable map for the worker task. ImmutableMap rejects
        // null values, and buildCommand stores none.
        ImmutableMap next = ImmutableMap.builder().putAll(command.parameters).build();

        String oldThreadName = Thread.currentThread().getName();
        // Name handed to TaskExecutor for the task, built from the current thread name, the
        // command and the session id, for example http-1-findElement-sid:abc.
        String newThreadName = oldThreadName + "-" + command.methodName + "-sid:" + sessionId;

        try {
            Future future = TaskExecutor.getInstance().submit(newThreadName, () -> {
                CommandRunner cmdExecutor = factory.createCommand(this.commandSpec, next);
                // A null runner from the factory becomes status 9 without anything being executed.
                return cmdExecutor == null ? new CommandResponse(9, null) : cmdExecutor.execute();
            });
            try {
                // A positive command timeout is applied with a floor of 300 seconds
                if (AppiumServer.commandTimeout > 0) {
                    res = (CommandResponse)future.get(Math.max(AppiumServer.commandTimeout, 300), TimeUnit.SECONDS);
                } else {
                    res = (CommandResponse)future.get();
                }
            } catch (InterruptedException | ExecutionException ex) {
                future.cancel(true);
                String message = ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage();
                ControllerManager.getInstance().setRunning(agentSessionName, false);
                return new CommandResponse(13, message);
            } catch (TimeoutException ex) {
                future.cancel(true);
                ControllerManager.getInstance().setRunning(agentSessionName, false);
                return new CommandResponse(21, null);
            }
        } catch (Throwable t) {
            AppiumServer._log.error("JSONWP Agent worker exception", t);
            String message = "Unexpected exception while trying to process jsonwp request:" + t.getMessage();
            ControllerManager.getInstance().releaseController(agentSessionName);
            ControllerManager.getInstance().setRunning(agentSessionName, false);
            return new CommandResponse(13, t == null ? t : t.getMessage());
        } finally {
            // The finally block runs on every path, including the early returns, so the
            // post-execution check and the time stamp happen even when the command failed or timed
            // out.
            AgentCommands agentCommands = ControllerManager.getInstance().findController(agentSessionName);
            if (agentCommands != null) {
                agentCommands.postExecutionChecking(command.methodName);
            }

            ControllerManager.getInstance().setTime(agentSessionName);
            Thread.currentThread().setName(oldThreadName);
        }

        // Only the success path reaches here; it stamps the time again and clears the running
        // flag, as each error path does on its own.
        ControllerManager.getInstance().setTime(agentSessionName);
        ControllerManager.getInstance().setRunning(agentSessionName, false);

        return res;
    }

    protected String buildJsonBody(String sessionId, Object value, int status)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("sessionId", sessionId);
        result.put("status", status);
        result.put("value", value);
        return new Gson().toJson(result).toString();
    }

    protected void writeResult(String sessionId, CommandResponse res, Response response)
    {
        // Status 0 means success, and the value is written with HTTP 200. Any other status becomes
        // an error reply whose JSON status is that same code.
        if (res.status == 0) {
            writeValue(sessionId, res.value, response);
        } else {
            writeError(sessionId, res.status, response);
        }
    }

    /**
     * Writes an already-built JSON string as a UTF-8 entity with HTTP 200, without the
     * sessionId/status/value envelope.
     */
    protected void writeJson(String body, Response response)
    {
        Representation ret = new StringRepresentation(body, MediaType.APPLICATION_JSON);
        ret.setCharacterSet(CharacterSet.UTF_8);
        response.setEntity(ret);
        response.setStatus(Status.SUCCESS_OK);
    }

    protected void writeValue(String sessionId, Object value, Response response)
    {
        // A null value is replaced by an empty string before the envelope is built.
        String body = buildJsonBody(sessionId, (value == null) ? "" : value, 0);
        Representation ret = new StringRepresentation(body, MediaType.APPLICATION_JSON);
        ret.setCharacterSet(CharacterSet.UTF_8);
        response.setEntity(ret);
        response.setStatus(Status.SUCCESS_OK);
    }

    /**
     * Looks the code up in ErrorCode. An unlisted code keeps the generic message and HTTP 500,
     * while the JSON status still reports the original code; for example, code 99 gives body
     * status 99 under HTTP 500.
     */
    protected void writeError(String sessionId, int errorCode, Response response)
    {
        String statusMessage = "Unknown error message";
        int status = 500;
        ErrorCode errorType = ErrorCode.fromCode(errorCode);
        if (errorType != null) {
            statusMessage = errorType.message;
            status = errorType.httpStatus;
        }
        Map<String, Object> errorMessage = new HashMap<>();
        errorMessage.put("message", statusMessage);

        String body = buildJsonBody(sessionId, errorMessage, errorCode);
        Representation ret = new StringRepresentation(body, MediaType.APPLICATION_JSON);
        ret.setCharacterSet(CharacterSet.UTF_8);
        response.setEntity(ret);
        response.setStatus(Status.valueOf(status));
    }
}
