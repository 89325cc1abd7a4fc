/*
 * Declares an empty package-private class with no members at all.
 */
package com.torlelin.image.agent.appium.backend.commands;

class CommandStub {
}
