/*
 * Declares an abstract class with no members, so it cannot be instantiated directly.
 */
package com.torlelin.image.agent.appium.backend.commands.web;

public abstract class WebCommandBase {
}
