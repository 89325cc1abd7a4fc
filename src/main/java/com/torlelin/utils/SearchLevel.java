/*
 * Chooses whether a plist search keeps every match or one by depth.
 */
package com.torlelin.utils;

public enum SearchLevel {
    All, Min, Max
}
