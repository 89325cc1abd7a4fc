/*
 * Runs a caller's JavaScript in the hybrid web context and returns the "text" entry of the reply.
 * Element arguments, which are maps carrying an "ELEMENT" id, are turned into XPath strings. These
 * are injected into a script prelude that looks up each node in the document and fills an
 * arguments array before the caller's code runs.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

import com.torlelin.image.agent.appium.backend.locator.XPathConverter;
import com.torlelin.image.agent.appium.backend.commands.BaseCommand;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExecuteScript extends BaseCommand {

    private String getElementXpath(String elementId) {
        return XPathConverter.normalizeXpath(api.getElementDataFromAppiumId(elementId).getLocator());
    }

    public Object runScript(String script, Object[] args) {
        // With no arguments, the script is sent unchanged, so no percent escaping is needed.
        if (args == null || args.length == 0) {
            return api.hybridRunJavascript("", 0, script).get("text");
        } else {
            // Arguments that are not element maps are dropped, so positions in the injected array
            // count only the element arguments.
            List<String> values = Arrays.stream(args)
                    .filter(a -> a instanceof Map && ((Map) a).get("ELEMENT") != null)
                    .map(m -> ((Map) m).get("ELEMENT").toString())
                    .map(this::getElementXpath)
                    .map(x -> "\"" + x + "\"")
                    .collect(Collectors.toList());

            // For example, two elements give ["//a", "//b"], which replaces the single %s in the
            // prelude.
            String paramArray = "[" + String.join(", ", values) + "]";

            // Element arguments are resolved to DOM nodes by their XPath before the script runs
            String joinedScript = String.join("\n",
                    "var arguments = new Array()",
                    "var arrXpaths = %s;",
                    "for (var i=0; i<arrXpaths.length; ++i) { ",
                    "  var found = document.evaluate(arrXpaths[i], document, null, XPathResult.ANY_TYPE, null);",
                    "  arguments[i] = found.iterateNext();",
                    "}",
                    script.replace("%", "%%")
            );

            // The script is part of the format string, so its percent signs are doubled above to
            // keep them literal.
            String executeMe = String.format(joinedScript, paramArray);
            return api.hybridRunJavascript("", 0, executeMe).get("text");
        }
    }

    @Override
    protected void runCommand() {
        setResult(runScript(getStringParam("script"), getArrayParam("args")));
    }
}
