/*
 * Router whose routes are CommandRoute instances carrying the server, so method-aware scoring
 * applies to every attached template. createRoute keeps the requested matching mode and the
 * router's default query matching, and RouteFinder is installed as the finder class.
 */
package com.torlelin.image.agent;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.engine.component.InternalRouter;
import org.restlet.routing.TemplateRoute;

public class CommandRouter extends InternalRouter
{
    final AppiumServer agent;

    public CommandRouter(AppiumServer agent, Context context)
    {
        super(context);
        this.agent = agent;
        setFinderClass(RouteFinder.class);
    }

    @Override
    protected TemplateRoute createRoute(String uriTemplate, Restlet target,
                                        int matchingMode)
    {
        CommandRoute route = new CommandRoute(agent, this, uriTemplate, target);
        route.getTemplate().setMatchingMode(matchingMode);
        route.setMatchingQuery(getDefaultMatchingQuery());
        return route;
    }
}
