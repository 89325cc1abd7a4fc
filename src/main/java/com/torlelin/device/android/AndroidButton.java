/*
 * Fourteen named Android buttons and navigation keys, with no codes attached.
 */
package com.torlelin.device.android;

public enum AndroidButton 
{
    BACK,
    MENU,
    WAKE,
    ENTER,
    HOME,
    DEL,
    DOWN,
    LEFT,
    RIGHT,
    UP,
    RECENT_APPS,
    NOTIFICATION,
    SETTINGS,
    SEARCH
}
