/*
 * Declares a public class in this package that has no fields or methods.
 */
package com.torlelin.image.agent.appium.backend.commands.application;

public class ApplicationCommands {
}
