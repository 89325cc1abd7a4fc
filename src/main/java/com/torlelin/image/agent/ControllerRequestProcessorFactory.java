/*
 * Supplies the XML-RPC server with the object that handles each request: the client's controller,
 * looked up by the request's session id and prepared for the call before it is returned.
 */
package com.torlelin.image.agent;

import com.torlelin.application.StudioConfig;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;

class ControllerRequestProcessorFactory implements RequestProcessorFactoryFactory.RequestProcessorFactory
{
    private ControllerManager controllerManager;

    public ControllerRequestProcessorFactory(ControllerManager controllerManager)
    {
        this.controllerManager = controllerManager;
    }

    /**
     * Synchronized, so requests through this factory are set up one at a time. In automation mode
     * the shared add-in helper is returned with no session bookkeeping. The cast requires the
     * server to build XmlRpcRequestInfo requests.
     */
    public synchronized Object getRequestProcessor(XmlRpcRequest request)
    {
        if (StudioConfig.automationMode)
        {
            return QtpAddinControllerHelper.getInstance();
        }

        String methodName = request.getMethodName();
        String sessionId = ((XmlRpcRequestInfo) request).getSessionId();
        List<String> strings = toStringParams(request);
        AgentCommands controller = controllerManager.getOrCreateController(methodName, sessionId, null);
        controllerManager.notifyBeforeExecution(controller, sessionId, methodName, strings);

        return controller;
    }

    private List<String> toStringParams(XmlRpcRequest request)
    {
        // Converts each parameter with String.valueOf but keeps nulls as null, so the list size
        // always equals the request's parameter count, which fireAboutToExecute compares with each
        // command's parameter count.
        ArrayList<String> params = new ArrayList<>(request.getParameterCount());
        for (int i = 0; i < request.getParameterCount(); i++)
        {
            Object param = request.getParameter(i);
            String s = (param == null) ? null : String.valueOf(param);
            params.add(s);
        }
        return params;
    }
}
