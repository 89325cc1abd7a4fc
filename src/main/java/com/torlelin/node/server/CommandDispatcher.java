package com.torlelin.node.server;

import com.torlelin.node.server.operations.OperationManager;
import com.torlelin.node.server.operations.data.Response;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.gson.Gson;

import java.util.function.Function;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Parses a JSON command and runs it either on the calling thread or on the task executor.
 */
public class CommandDispatcher {
    private static Logger _log = Logger.getLogger(CommandDispatcher.class);
    private static final String okResponse;

    static {
        Response r = new Response();
        r.setStatus(true);
        r.setMessage("ok");
        okResponse = new Gson().toJson(r);
    }

    /**
     * The message must carry "type", "mainThread" and "id", or JSONObject throws. For background
     * commands the caller gets okResponse at once, and the real result is dropped through discard.
     */
    public static void dispatch(String message, Function<String, Void> callback) {
        JSONObject command = new JSONObject(message);
        String type = command.getString("type");
        boolean mainThread = command.getBoolean("mainThread");
        String id = command.getString("id");
        if (mainThread) {
            process(message, type, callback, id);
        } else {
            TaskExecutor.getInstance().submit("Run command " + type, () -> {
                process(message, type, CommandDispatcher::discard, id);
            });
            callback.apply(okResponse);
        }
    }

    private static Void discard(String data) {
        return null;
    }

    /**
     * Never throws. A failing operation becomes a response with status false and the exception's
     * message. Callback failures are only logged.
     */
    private static void process(String command, String type, Function<String, Void> callback, String id) {
        Response result = new Response();
        result.setId(id);
        try {
            result.setMessage(OperationManager.MANAGER.dispatch(command, type));
            result.setStatus(true);
        } catch (Throwable t) {
            _log.warn("Message processing failed", t);
            result.setMessage(t.getMessage());
            result.setStatus(false);
        }
        try {
            callback.apply(new Gson().toJson(result));
        } catch (Exception e) {
            _log.error("could not send response for " + command, e);
        }
    }
}
