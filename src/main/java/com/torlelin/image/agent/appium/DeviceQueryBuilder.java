/*
 * Translates Appium capabilities into a query made of @key='value' terms joined by " and ".
 * toDeviceQuery first narrows the capabilities, then maps each known capability through
 * capabilityToQueryKey and normalizes the platform and device names before formatting the parts.
 * When no parts remain, the query is "*".
 */
package com.torlelin.image.agent.appium;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

class DeviceQueryBuilder {

    /**
     * Maps capability names to query attribute names. Capabilities not listed here are ignored.
     */
    private static final Map<Object, Object> capabilityToQueryKey = ImmutableMap.builder()
            .put("platformName", "os")
            .put("stDeviceName", "name")
            .put("platformVersion", "version")
            .put("udid", "serialnumber")
            .put("deviceManufacture", "manufacture")
            .put("deviceModel", "model")
            .put("deviceLocation", "location")
            .put("deviceCategory", "category")
            .put("deviceWithAudio", "audio").build();

    private static String formatQueryPart(String k, String v) {
        // Only the key platformVersionNumber is written without quotes around its value.
        if ("platformVersionNumber".equals(k)) {
            return String.format("@%s=%s", k, v);
        } else {
            return String.format("@%s='%s'", k, v);
        }
    }

    public static String toDeviceQuery(Map<String, Object> capabilities) {
        if (capabilities == null) return null;
        // Narrows a copy, so the caller's map is not changed.
        capabilities = retainIdentifiers(new HashMap<>(capabilities));
        // Because this is a HashMap, the " and " terms follow hash order, not the order of
        // capabilityToQueryKey.
        Map<String, Object> parts = new HashMap<>();
        for (Map.Entry<Object, Object> entry : capabilityToQueryKey.entrySet()) {
            String cap = entry.getKey().toString();
            String part = entry.getValue().toString();
            Object o = capabilities.get(cap);
            if (o != null) {
                // For example, a platformName of "iOS" becomes @os='ios'.
                if ("platformName".equals(cap)) {
                    o = o.toString().toLowerCase();
                } else if ("stDeviceName".equals(cap)) {
                    o = stripPrefix(capabilities.get("stDeviceName").toString());
                }
                parts.put(part, o);
            }
        }
        // For example, {udid: "X", platformName: "Android"} gives @serialnumber='X' and
        // @os='android', joined in hash order.
        if (parts.size() == 0) {
            return "*";
        } else if (parts.size() == 1) {
            Map.Entry<String, Object> entry = parts.entrySet().iterator().next();
            return formatQueryPart(entry.getKey(), entry.getValue().toString());
        } else {
            return String.join(" and ", parts.entrySet().stream()
                    .map(e -> formatQueryPart(e.getKey(), e.getValue().toString()))
                    .collect(Collectors.toList()));
        }
    }

    /**
     * For example, "adb: Pixel" becomes "Pixel". The prefix check ignores case, the cut happens at
     * the first colon, and the remainder is trimmed.
     */
    private static String stripPrefix(String name) {
        if (name.toLowerCase().startsWith("adb:")) {
            return name.substring(name.indexOf(":") + 1).trim();
        } else if (name.toLowerCase().startsWith("ios_app:")) {
            return name.substring(name.indexOf(":") + 1).trim();
        }
        return name;
    }

    /**
     * The presence of the udid key triggers narrowing even when its value is null. platformName
     * may then be null, and toDeviceQuery skips null values.
     */
    private static Map<String, Object> retainIdentifiers(Map<String, Object> capabilities) {
        if (capabilities.containsKey("udid")) {
            Map<String, Object> result = new HashMap<>();
            result.put("udid", capabilities.get("udid"));
            result.put("platformName", capabilities.get("platformName"));
            return result; // when a udid is given, only udid and platformName are kept
        }
        return capabilities;
    }
}
