package com.torlelin.image.agent.appium.backend.capabilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.agent.appium.backend.locator.AppType;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Desired capabilities of a new session read with their defaults. */
class CapabilityParserTest {

    @Test
    void sessionCapabilitiesGetDefaultsAndChooseTheBackend() {
        Map<String, Object> received = new HashMap<>();
        received.put("reportDirectory", "out");
        received.put("newCommandTimeout", "60");
        received.put("app", "/tmp/a.apk");
        received.put("fullReset", true);
        received.put("noReset", "true");
        received.put("instrumentApp", "TRUE");
        // Returns a new map; the received map gains no defaults, as the next line checks.
        Map<String, Object> caps = CapabilityDefaults.withDefaults(received);

        assertFalse(received.containsKey("reportFormat"));
        ReportOptions report = CapabilityParser.getReportOptions(caps).get();
        assertEquals("xml", report.format);
        assertEquals("out", report.directory);
        // Seconds given as the string "60" become 60000 ms.
        assertEquals(60000, CapabilityParser.getNewCommandTimeoutMillis(caps).get().intValue());

        AppCapabilities app = CapabilityParser.getAppCapabilities(caps).get();
        // Boolean true, "true" and "TRUE" all read as true; with fullReset set, noReset reads
        // false even though it was given as "true".
        assertTrue(app.fullReset);
        assertFalse(app.noReset);
        assertTrue(app.stopAppOnReset);
        assertEquals(AppType.NATIVE_INSTRUMENTED, CapabilityParser.selectBackend(caps).getAppType());

        // autoWebview turns the chosen backend into a web one.
        caps.put("autoWebview", "true");
        assertTrue(CapabilityParser.selectBackend(caps).isWeb());
    }

    @Test
    void reportsAndAppAreAbsentWhenNothingAsksForThem() {
        Map<String, Object> caps = CapabilityDefaults.withDefaults(new HashMap<>());
        // Each of these is absent unless its own capability is given: reportDirectory, app or
        // newCommandTimeout.
        assertFalse(CapabilityParser.getReportOptions(caps).isPresent());
        assertFalse(CapabilityParser.getAppCapabilities(caps).isPresent());
        assertFalse(CapabilityParser.getNewCommandTimeoutMillis(caps).isPresent());
        caps.put("browserName", "safari");
        assertEquals("http://", CapabilityParser.getBundleCapabilities(caps).get().browserUrlPrefix);
    }
}
