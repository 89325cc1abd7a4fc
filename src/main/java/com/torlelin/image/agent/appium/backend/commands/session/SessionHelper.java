/*
 * Package-private class with no members or behavior.
 */
package com.torlelin.image.agent.appium.backend.commands.session;

class SessionHelper {
}
