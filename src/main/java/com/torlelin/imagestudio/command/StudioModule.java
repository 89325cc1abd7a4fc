package com.torlelin.imagestudio.command;

import java.util.Map;

/**
 * A part of the studio that follows the studio's life: settings changes, clearing, refresh and exit.
 */
public interface StudioModule {

	void stop();

	void onIndexChanged(int index);

	void onClear();

	boolean confirmExit();

	void onSettings(int id, Map<String, Object> settings);

	void onRefresh2();
}
