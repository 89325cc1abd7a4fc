/*
 * Callback told of each analyzer command that copying creates.
 */
package com.torlelin.image.deviceactions.analyzer;

public interface CommandListener {
	void onCommandCreated(AnalyzerCommand command);
}
