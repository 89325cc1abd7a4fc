/*
 * The three roles RollManager maps to icon paths; NO_ROLL gets the disabled icon.
 */
package com.torlelin.image.roll;

public enum RollRole {
    LEADER,
    FOLLOWER,
    NO_ROLL
}
