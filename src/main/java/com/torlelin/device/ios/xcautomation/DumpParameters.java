/*
 * Holds the three limits for non-instrumented UI dumps and renders them, together with a fixed
 * traversal flag, as quoted key-value pairs. The limits are parsed from a
 * "maxDepth,maxArrayCount,maxChildren" string that comes from product settings or from a caller. A
 * value of -1 marks a limit as unset. isConfigured turns true only after a parse leaves all four
 * values different from -1.
 */
package com.torlelin.device.ios.xcautomation;

import com.torlelin.image.agent.InternalException;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.StringHelper;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class DumpParameters {

    /**
     * getKeys returns this same static set, so adding to it from any caller changes it for every
     * instance.
     */
    private static final Set<String> keySet = new HashSet<>();
    int maxDepth = -1;
    int maxArrayCount = -1;
    int maxChildren = -1;
    int traverseFromParentsToChildren = 1;
    private boolean configured = false;

    static {
        keySet.add("maxDepth");
        keySet.add("maxArrayCount");
        keySet.add("maxChildren");
        keySet.add("traverseFromParentsToChildren");
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public int getMaxArrayCount() {
        return maxArrayCount;
    }

    public int getMaxChildren() {
        return maxChildren;
    }

    public int getTraverseFromParentsToChildren() {
        return traverseFromParentsToChildren;
    }

    /**
     * Example: "17, 500, 100" is trimmed per field and yields
     * "maxDepth":17,"maxArrayCount":500,"maxChildren":100,"traverseFromParentsToChildren":1.
     */
    public static String defaultParametersString() {
        DumpParameters d = new DumpParameters();
        d.setParameters("17, 500, 100");
        return d.toParameterString();
    }

    public static Set<String> getKeys() {
        return keySet;
    }

    public void loadParameters() {
        ProductSettings productSettings = ProductSettings.getInstance();
        String xcuitestDumpParamString = productSettings.getSetting("ios.non-instrumented.dump.parameters");
        setParameters(xcuitestDumpParamString);
    }

    /**
     * A null or empty string resets all three limits to -1. Otherwise the text must split into
     * exactly three comma-separated fields. split drops trailing empty fields, so "1,2," counts as
     * two fields and is rejected. Any exception while parsing a field is rethrown as a
     * USER_INPUT_ERROR.
     */
    public void setParameters(String dumpParamString) {
        if (!StringUtils.isEmpty(dumpParamString)) {
            String[] params = dumpParamString.split(",");
            if (params.length != 3) {
                throw new InternalException(null, "Failed to parse ios.non-instrumented.dump.parameters, the format sholud be: maxDepth,maxArrayCount,maxChildren.",
                        InternalException.USER_INPUT_ERROR);
            }
            try {
                maxDepth = StringHelper.parseInt(params[0].trim(), -1);
                maxArrayCount = StringHelper.parseInt(params[1].trim(), -1);
                maxChildren = StringHelper.parseInt(params[2].trim(), -1);
            } catch (Exception ex) {
                throw new InternalException(ex, "Failed to parse ios.non-instrumented.dump.parameters , the parameters should be integers.", InternalException.USER_INPUT_ERROR);
            }
        } else {
            maxDepth = -1;
            maxArrayCount = -1;
            maxChildren = -1;
        }
        // Runs after either branch completes, so the configured flag matches the limits just set.
        updateConfigured();
    }

    public boolean isConfigured() {
        return configured;
    }

    private void updateConfigured() {
        // Zero counts as configured; only -1 means unset. traverseFromParentsToChildren starts at
        // 1, and setParameters never changes it.
        configured = maxDepth != -1
                && maxArrayCount != -1
                && maxChildren != -1
                && traverseFromParentsToChildren != -1;
    }

    public String toParameterString() {
        // The output has no surrounding braces, only the four comma-separated pairs.
        return String.format("\"maxDepth\":%d,\"maxArrayCount\":%d,\"maxChildren\":%d,\"traverseFromParentsToChildren\":%d",
                maxDepth, maxArrayCount, maxChildren, traverseFromParentsToChildren);
    }
}
