/*
 * Screen orientations: portrait and two landscape variants.
 */
package com.torlelin.image.agent.wp;

public enum WPOrientation {
	PORTRAIT, LANDSCAPE, LANDSCAPE2
}
