/*
 * Classifies a selected app as none, an installed app, or a browser.
 */
package com.torlelin.image.agent.appium;

public enum  AppKind {NO_APP, APP , BROWSER}
