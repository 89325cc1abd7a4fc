package com.torlelin.image.agent.appium.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.torlelin.image.ImageRegion;
import com.torlelin.image.agent.appium.backend.locator.BaseStrategy;
import com.torlelin.imagestudio.model.AppConfiguration;

import org.junit.jupiter.api.Test;

/** The element ids a find hands out, resolved back to their locator and zone. */
class ElementCacheTest {

    @Test
    void issuedIdsResolveToTheirEntryUntilTheCacheIsCleared() {
        AppConfiguration.init("appiumcachetest");
        ElementCache cache = new ElementCache();
        ImageRegion region = ImageRegion.newBuilder().build();
        String first = cache.add(BaseStrategy.newAndroid(), "(//*[@text='OK'])[1]", region);
        String second = cache.add(BaseStrategy.newWeb(), "(//*[@text='OK'])[1]", null);
        // The same locator added twice still gets two distinct ids.
        assertNotEquals(first, second);

        CacheEntry entry = cache.getById(first);
        assertEquals("xpath=(//*[@text='OK'])[1]", entry.toXpathString());
        assertEquals("NATIVE", entry.getDriverName());
        // find matches the driver name and the "xpath="-prefixed locator, and returns the zone
        // given when it was added.
        assertSame(region, cache.find("NATIVE", "xpath=(//*[@text='OK'])[1]"));
        assertNull(cache.find("WEB", "(//*[@text='OK'])[2]"));
        // qualifyXpath wraps the parent in parentheses before the child, so "//a" and "/b" give
        // "(//a)/b".
        assertEquals("(//a)/b", CacheEntry.qualifyXpath("//a", "/b"));

        cache.clearCache();
        // Clearing drops the issued ids as well, so an earlier id then resolves to null.
        assertNull(cache.getById(first));
    }
}
