package com.torlelin.image.agent;

import com.google.gson.Gson;
import com.torlelin.image.agent.appium.backend.commands.WebDriverCommand;

import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

/**
 * GET /wd/hub/status: tells a WebDriver client that the server is up and how many sessions it holds.
 */
class StatusRoute extends CommandRestlet
{
    public StatusRoute(AppiumServer agent, WebDriverCommand commandSpec)
    {
        super(agent, commandSpec);
    }

    @Override
    public void handle(Request request, Response response)
    {
        super.handleBase(request, response);

        // Only GET is served; any other method ends here.
        if (!checkMethodAllowed(request, response, "get")) {
            return;
        }

        Map<String, Object> value = new HashMap<String, Object>();
        value.put("ready", true);
        // "sessions" holds a count, not a list of sessions.
        value.put("sessions", agent.sessions.size());
        Map<String, Object> body = new HashMap<String, Object>();
        // Status 0 is success in the JSON wire protocol response body.
        body.put("status", 0);
        body.put("value", value);
        writeJson(new Gson().toJson(body), response);
    }
}
