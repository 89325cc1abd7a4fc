/*
 * Builds two fixed, read-only rule maps for handling system alerts: one dismisses and one accepts.
 * Each map is created once, when the class loads. Both share one nested shape: an iteration limit
 * of 3, rules keyed by an exact alert label, rules keyed by a label regex, and a global rule that
 * holds a single-button flag and a map of button-label regexes. Every leaf value is true. Their
 * Map<String, Object> type fits the rules parameter of IosDevice.handleAllAlerts and
 * setAlertsHandlingRules.
 */
package com.torlelin.device.ios.xcautomation;

import com.google.common.collect.ImmutableMap;

public class AlertHandlingRules {
    /**
     * Filled by a single call at class initialization. Because it is an ImmutableMap, any put on
     * it throws, so a caller that needs a variant must call a build method and copy the result.
     */
    public static final ImmutableMap<String, Object> acceptRules = buildAcceptRules();

    public static final ImmutableMap<String, Object> dismissRules = buildDismissRules();

    /**
     * Each call builds a new map. The exact-label rule names one button for the trust prompt. The
     * regex label rules cover permission-style and untrusted-developer alerts and mark them with
     * the yield flag. The "(?i)" prefix makes every button pattern case-insensitive, and the
     * don't-allow pattern accepts a straight quote, a backtick or a right single quote.
     */
    public static ImmutableMap<String,Object> buildDismissRules() {
        return ImmutableMap.<String, Object>builder()
                .put("max_iterations", 3)
                .put("explicit_label_rules", ImmutableMap.<String, ImmutableMap<String, Object>>builder()
                        .put("Trust This Computer?", ImmutableMap.<String, Object>of("explicit_button_label", ImmutableMap.of("Trust", true))).build())
                .put("regex_label_rules", ImmutableMap.<String, ImmutableMap<String, Object>>builder()
                        .put("^Allow .*?", ImmutableMap.<String, Object>of("yield", true))
                        .put(".* Would Like to .*", ImmutableMap.<String, Object>of("yield", true))
                        .put(".* Has Been Using .*", ImmutableMap.<String, Object>of("yield", true))
                        .put("Untrusted .*Developer", ImmutableMap.<String, Object>of("yield", true)).build())
                .put("global_rule", ImmutableMap.<String, Object>builder()
                        .put("tap_single_button", true)
                        .put("regex_button_label", ImmutableMap.builder()
                                .put("(?i)cancel", true)
                                .put("(?i).*later", true)
                                .put("(?i)close", true)
                                .put("(?i)not now", true)
                                .put("(?i)dismiss", true)
                                .put("(?i)don['`\u2019]t allow", true)
                                .build())
                        .build())
                .build();
    }

    /**
     * Same shape as the dismiss rules, but only two label regexes carry the yield flag; the two
     * permission-style label regexes are absent. The button patterns are the case-insensitive ok,
     * accept and allow.
     */
    public static ImmutableMap<String, Object> buildAcceptRules() {
        return ImmutableMap.<String, Object>builder()
                .put("max_iterations", 3)
                .put("explicit_label_rules", ImmutableMap.<String, ImmutableMap<String, Object>>builder()
                        .put("Trust This Computer?", ImmutableMap.<String, Object>of("explicit_button_label", ImmutableMap.of("Trust", true))).build())
                .put("regex_label_rules", ImmutableMap.<String, ImmutableMap<String, Object>>builder()
                        .put(".* Has Been Using .*", ImmutableMap.<String, Object>of("yield", true))
                        .put("Untrusted .*Developer", ImmutableMap.<String, Object>of("yield", true)).build())
                .put("global_rule", ImmutableMap.<String, Object>builder()
                        .put("tap_single_button", true)
                        .put("regex_button_label", ImmutableMap.builder()
                                .put("(?i)ok", true)
                                .put("(?i)accept", true)
                                .put("(?i)allow", true)
                                .build())
                        .build())
                .build();
    }
}
