/*
 * Resolves position text for a device serial and proxy id into a point.
 */
package com.torlelin.image.agent;

import java.awt.Point;

public interface PositionProvider {
	Point getPosition(String serialNumber, String positionText, int proxyId);
}
