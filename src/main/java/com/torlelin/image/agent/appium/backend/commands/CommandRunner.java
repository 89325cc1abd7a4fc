/*
 * Single-method contract: execute runs a command and returns its response.
 */
package com.torlelin.image.agent.appium.backend.commands;

public interface CommandRunner {

	CommandResponse execute();
}
