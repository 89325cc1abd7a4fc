/*
 * Display modes: full, short or disabled.
 */
package com.torlelin.image.agent.wp;

public enum WPDisplayMode {
	FULL_MODE, SHORT_MODE, DISABLE
}
