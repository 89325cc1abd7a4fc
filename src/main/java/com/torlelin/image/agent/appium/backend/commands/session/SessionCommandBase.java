/*
 * Declares an empty abstract type with no members or behavior.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

public abstract class SessionCommandBase {
}
