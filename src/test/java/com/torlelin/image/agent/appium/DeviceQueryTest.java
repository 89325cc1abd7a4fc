package com.torlelin.image.agent.appium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The device query a new session locks its device with. */
class DeviceQueryTest {

    @Test
    void capabilitiesBecomeADeviceQuery() {
        Map<String, Object> caps = new HashMap<>();
        caps.put("platformName", "Android");
        // The part before ": " is dropped, so the name reads 'Pixel', and the platform is
        // lowercased into @os.
        caps.put("stDeviceName", "adb: Pixel");
        String query = new DeviceQuery(caps).getDeviceQuery();
        assertEquals(2, query.split(" and ").length);
        assertEquals(true, query.contains("@os='android'") && query.contains("@name='Pixel'"));

        // A udid pins the serial number, and the model is then left out of the query.
        caps.put("udid", "R58");
        caps.put("deviceModel", "SM");
        String pinned = new DeviceQuery(caps).getDeviceQuery();
        assertEquals(true, pinned.contains("@serialnumber='R58'") && !pinned.contains("model"));

        // An explicit deviceQuery is used as given; an empty map queries "*".
        caps.put("deviceQuery", "@os='ios'");
        assertEquals("@os='ios'", new DeviceQuery(caps).getDeviceQuery());
        assertEquals("*", new DeviceQuery(new HashMap<>()).getDeviceQuery());
    }
}
