/*
 * Answers the session list endpoint for GET only, returning a JSON array with one entry per
 * session id in the server's map whose controller still exists.
 */
package com.torlelin.image.agent;

import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

class SessionsListRestlet extends CommandRestlet
{
    final AppiumServer agent;

    public SessionsListRestlet(AppiumServer agent, WebDriverCommand commandSpec)
    {
        super(agent, commandSpec);
        this.agent = agent;
    }

    @Override
    public void handle(Request request, Response response)
    {
        super.handleBase(request, response);

        // Allows only GET, compared case-insensitively, instead of the method named in
        // commandSpec.
        if (!checkMethodAllowed(request, response, "get")) {
            return;
        }

        List<Map<String, Object>> body = new ArrayList<>();

        // Sessions whose controller is gone are skipped. Each entry has the id and an empty
        // capabilities object, and the array is written bare through writeJson, not in the
        // sessionId/status/value envelope.
        for (String sessionId : agent.sessions.keySet()) {
            String agentSessionName = "clientID:jsonwp:version=1.00:" + sessionId;
            AgentCommands agentCommands = agent.agentContext.findController(agentSessionName);
            if (agentCommands == null) {
                continue;
            }
            Map<String, Object> session = new HashMap<String, Object>();
            session.put("id", sessionId);
            session.put("capabilities", new HashMap<String, Object>());
            body.add(session);
        }

        Gson gson = new Gson();
        String strBody = gson.toJson(body).toString();
        writeJson(strBody, response);
    }
}
