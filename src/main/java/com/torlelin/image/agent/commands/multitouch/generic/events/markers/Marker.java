package com.torlelin.image.agent.commands.multitouch.generic.events.markers;

/**
 * An empty marker class.
 */
public class Marker {
}
