/*
 * Returns all top-level matches as ELEMENT maps; no matches gives an empty list rather than an
 * error.
 */
package com.torlelin.image.agent.appium.backend.commands.element2;

public class FindElements extends ElementFinderCommand {
    @Override
    protected void runCommand() {
        setResult(
                findAllElements(
                        platform.getTarget(),
                        getStringParam("using"),
                        getStringParam("value")));
    }
}
