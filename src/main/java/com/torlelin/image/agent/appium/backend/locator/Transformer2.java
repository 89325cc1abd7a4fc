/*
 * Single-method string rewrite step shared by the XPath rewriters.
 */
package com.torlelin.image.agent.appium.backend.locator;

interface Transformer2 {
    String transform(String input);
}
