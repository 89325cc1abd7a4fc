/*
 * Wraps each XML-RPC call to the agent with session handling, timeouts and error mapping. execute
 * answers ping calls at once; otherwise it strips an "agent." prefix, validates the session id and
 * hands the real dispatch (executeRequest, which calls the base worker) to TaskExecutor as a named
 * task, then waits on the Future. Failures of any kind become an error map from
 * WebServerAgent.errorResponse instead of an exception. On every non-ping path the finally block
 * runs the controller's post-execution check and refreshes the session time, and each result
 * passes through sanitizeResponse so no null values are returned.
 */
package com.torlelin.image.agent;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.AgentCommands;
import com.torlelin.utils.concurrent.TaskExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcServerWorker;
import org.apache.xmlrpc.server.XmlRpcServerWorkerFactory;

class AgentWorker extends XmlRpcServerWorker {
  final AgentWorkerFactory owner;

  AgentWorker(AgentWorkerFactory pOwner, XmlRpcServerWorkerFactory pFactory) {
    super(pFactory);
    owner = pOwner;
  }

    @Override
    public Object execute(XmlRpcRequest pRequest) {
        XmlRpcRequestInfo requestInfo = new XmlRpcRequestInfo(pRequest, null);
        String methodName = requestInfo.getMethodName();
        String threadOriginalName = Thread.currentThread().getName();
        // Drops the four-character "XML-" prefix; the finally block later renames the thread to
        // this stripped form.
        if (threadOriginalName.startsWith("XML-")) {
            threadOriginalName = threadOriginalName.substring(4);
        }

        String sid = requestInfo.sessionId;

        // Pings bypass session validation and the executor; they only refresh the session's
        // last-activity time.
        if(methodName.toLowerCase().contains("pingserver")){
            Map<String, Object> response = WebServerAgent.pingResponse();
            ControllerManager.getInstance().setTime(sid);
            return sanitizeResponse(response);
        }

        String prefix = "agent.";
        if (methodName.toLowerCase().startsWith(prefix)) {
            methodName = methodName.substring(prefix.length());
        }

        Map<String, Object> responseMap = null;

        // Example: thread "XML-5", method "agent.click", sid ending "12345" gives
        // "5-click-sid:12345". This line sits outside the try, so a sid shorter than five
        // characters throws straight to the caller.
        String threadName = threadOriginalName + "-" + methodName + "-sid:" + sid.substring(sid.length()-5);

        try {
            // Validation happens inside the try, so an invalid session reaches the Throwable
            // handler, which releases the controller.
            WebServerAgent.validateSessionId(sid);
            Future<Map<String, Object>> future = TaskExecutor.getInstance().submit(threadName
                    , () -> executeRequest(requestInfo, sid));

            boolean noTimeout = false;
            // Device setup and locking calls always get a bounded wait, even when commandTimeout
            // is zero or negative.
            if (requestInfo.getMethodName().toLowerCase().contains("setdevice") || requestInfo.getMethodName().toLowerCase().contains("lockdevice")) {
                noTimeout = true;
            }
            try {
                if (WebServerAgent.commandTimeout.intValue() > 0 || noTimeout == true) {
                    // The wait is at least 300 seconds: a commandTimeout of 60 waits 300, one of
                    // 600 waits 600.
                    responseMap = future.get(Math.max(WebServerAgent.commandTimeout.intValue(), 300), TimeUnit.SECONDS);
                } else {
                    // With no timeout configured, any other call waits until the task finishes.
                    responseMap = future.get();
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // Cancels with interruption. For an ExecutionException the task's own exception
                // message is reported. This path marks the session not running but keeps its
                // controller, unlike the outer handler.
                future.cancel(true);
                final String err = methodName + " - execution failed.";
                responseMap = WebServerAgent.errorResponse(sid, e.getCause() == null ? e.getMessage() : e.getCause().getMessage(), err);
                ControllerManager.getInstance().setRunning(sid, false);
                return sanitizeResponse(responseMap);
            }

        } catch (Throwable t) {
            WebServerAgent._log.error("Agent worker exception", t);
            final String err = "Unexpected exception while trying to process xml rpc request:" + t.getMessage();
            final String m = "Could not perform " + methodName;
            responseMap = WebServerAgent.errorResponse(sid, err, m);
            ControllerManager.getInstance().releaseController(sid);
            ControllerManager.getInstance().setRunning(sid, false);
            return sanitizeResponse(responseMap);
        } finally {
            // Runs on every path through the try, including the early returns from both catch
            // blocks.
            AgentCommands agent = ControllerManager.getInstance().findController(sid);
            if (agent != null) {
                agent.postExecutionChecking(methodName);
            }
            ControllerManager.getInstance().setTime(sid);
            Thread.currentThread().setName(threadOriginalName);
        }
        // Reached only when the task completed within its wait.
        ControllerManager.getInstance().setTime(sid);
        ControllerManager.getInstance().setRunning(sid, false);
        return sanitizeResponse(responseMap);

    }

    /**
     * Runs on the executor thread. A non-Map result is wrapped as a single "text" entry. In
     * automation mode the controller is kept after an XML-RPC error; otherwise it is released.
     */
    private Map<String, Object> executeRequest(XmlRpcRequest pRequest, String sid) {
        try {
            Object r = super.execute(pRequest);
            if (r instanceof Map) {
                return (Map<String, Object>) r;
            }
            return Collections.singletonMap("text", String.valueOf(r));
        } catch (XmlRpcException e) {
            WebServerAgent._log.error("XML RPC server exception", e);
            if (!StudioConfig.automationMode) {
                ControllerManager.getInstance().releaseController(sid);
            }
            return WebServerAgent.errorResponse(sid, "Unexpected exception while trying to process xml rpc request", e.getMessage());
        }
    }

    /**
     * XML-RPC has no standard null value, so a null map becomes an empty one and each null value
     * is replaced by the string "null" before returning.
     */
    private Object sanitizeResponse(Map<String, Object> responseMap) {
        if (responseMap == null) {
            WebServerAgent._log.warn("Response is null.");
            return new HashMap<String, Object>();
        }
        for (String key : responseMap.keySet()) {
            if (responseMap.get(key) == null) {
                WebServerAgent._log.error("Null response value in XMLRPC result map for key " + key);
                responseMap.put(key, "null");
            }
        }
        return responseMap;
    }
}
