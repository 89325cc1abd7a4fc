/*
 * Holds one parsed WebDriver command, with the command name and its parameters as filled in by
 * CommandRestlet.buildCommand, plus the server it belongs to.
 */
package com.torlelin.image.agent;

import java.util.Map;

class AppiumCommand
{
    public String methodName;
    public Map<String, Object> parameters;
    final AppiumServer agent;

    AppiumCommand(AppiumServer agent)
    {
        this.agent = agent;
    }

    @Override
    public String toString()
    {
        return "AppiumCommand {"
                        + "methodName='" + methodName + '\''
                        + ", parameters=" + parameters
                        + '}';
    }
}
