/*
 * An empty abstract type; none of these element commands extend it.
 */
package com.torlelin.image.agent.appium.backend.commands.element;

public abstract class ElementCommand {
}
