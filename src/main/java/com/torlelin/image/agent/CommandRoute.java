/*
 * Route that adds an HTTP-method check to Restlet's template scoring, so several commands can
 * share one URL template and the router picks the one whose method matches.
 */
package com.torlelin.image.agent;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;

public class CommandRoute extends TemplateRoute
{
    final AppiumServer agent;

    public CommandRoute(AppiumServer agent, Router router, String template, Restlet next)
    {
        super(router, template, next);
        this.agent = agent;
    }

    @Override
    public float score(Request request, Response response)
    {
        float res = super.score(request, response);
        // A command route never matches a request made with another HTTP method
        if (getNext() instanceof CommandRestlet) {
            CommandRestlet restlet = (CommandRestlet)getNext();
            String method = request.getMethod().getName().toLowerCase();
            if (restlet.commandSpec == null) {
                return res;
            }
            // Method names are compared lower-cased. A mismatch scores 0, so the router passes
            // over this route, while a restlet without commandSpec keeps the base score.
            if (!method.equals(restlet.commandSpec.urlTemplate.getMethodName().toLowerCase())) {
                res = 0F;
            }
        }
        return res;
    }
}
