package com.torlelin.image.agent.appium.backend.locator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.image.agent.appium.backend.capabilities.CapabilityParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** WebDriver locators turned into the agent's XPath selectors by the strategy a session picks. */
class LocatorTranslationTest {

    private static String select(BaseStrategy strategy, String using, String value) {
        // The selector text carries the "xpath=" prefix.
        return strategy.buildSelector(Locator.ofStrategy(using, value)).selectorText();
    }

    @Test
    void androidSessionTranslatesIdAndXpathSteps() {
        // An empty map selects the native Android strategy.
        BaseStrategy android = CapabilityParser.selectBackend(new HashMap<>());
        // An id matches either resource-id or id.
        assertEquals("xpath=//*[@resource-id='ok' or @id='ok']", select(android, "id", "ok"));
        // An input "xpath=" prefix is accepted; a node name becomes a class predicate.
        assertEquals("xpath=//*[@class='Button'][@text='OK']", select(android, "xpath", "xpath=//Button[@text='OK']"));
        // Name maps to content-desc.
        assertEquals("content-desc", android.mapAttribute(Factory.newName("Name")).name);
    }

    @Test
    void iosRenamesAttributesAndRewritesStepsOnlyInLegacyMode() {
        // true selects legacy mode: name becomes text, value placeholder, visible onScreen, and
        // the node name a class predicate.
        BaseStrategy legacy = CapabilityParser.selectBackendFor(new HashMap<>(), true);
        assertEquals("xpath=//*[@class='UIAButton'][@text='Go' and @placeholder='x' and @onScreen='true']",
                select(legacy, "xpath", "//UIAButton[@name='Go' and @value='x' and @visible='true']"));
        BaseStrategy xcui = CapabilityParser.selectBackendFor(new HashMap<>(), false);
        // Without legacy mode, only type and name are renamed, to XCElementType and text.
        assertEquals("xpath=//*[@XCElementType='XCUIElementTypeButton' and @text='Go']",
                select(xcui, "xpath", "//*[@type='XCUIElementTypeButton' and @name='Go']"));
        assertEquals("XCElementType", xcui.typeAttribute().name);
    }

    @Test
    void browserSessionMatchesNodeNamesIgnoringCase() {
        Map<String, Object> caps = new HashMap<>();
        caps.put("browserName", "Chrome");
        BaseStrategy web = CapabilityParser.selectBackend(caps);
        assertTrue(web.isWeb());
        // Every node name is matched case-insensitively through (?i).
        assertEquals("xpath=//*[cmd:matches(@nodeName,'(?i)div')]/*[cmd:matches(@nodeName,'(?i)a')]",
                select(web, "xpath", "//div/a"));
        // Yields a union: one branch compares the upper-cased local name, the other the name as
        // given; @text becomes text().
        assertEquals("//*[translate(local-name(), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')='A' and text()='Hi']"
                        + " | //*[local-name()='A' and text()='Hi']",
                XPathConverter.normalizeXpath("//*[@nodeName='A' and @text='Hi']"));
    }

    @Test
    void nativeParentStepStaysAStep() {
        BaseStrategy android = CapabilityParser.selectBackend(new HashMap<>());
        // The parent step ".." is kept after the rewritten node step.
        assertEquals("xpath=//*[@class='Button'][@text='OK']/..", select(android, "xpath", "//Button[@text='OK']/.."));
    }

    @Test
    void normalizingRewritesEveryTextTest() {
        // Both @text tests are rewritten, in each branch of the union.
        assertEquals("//*[text()='a' or text()='b'] | //*[text()='a' or text()='b']",
                XPathConverter.normalizeXpath("//*[@text='a' or @text='b']"));
    }
}
