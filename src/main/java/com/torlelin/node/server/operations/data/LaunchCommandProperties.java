/*
 * Command payload of type "Launch" carrying an activity string and two flags, instrument and
 * stopIfRunning, both false by default. Unlike most sibling payloads, its setters return void, so
 * they cannot be chained.
 */
package com.torlelin.node.server.operations.data;

import com.torlelin.utils.DontObfuscate;

@DontObfuscate
public class LaunchCommandProperties extends Command {

    public static final String TYPE = "Launch";

    private String activity;
    private boolean instrument = false;
    private boolean stopIfRunning = false;

    public LaunchCommandProperties() {
        super(TYPE);
    }

	public String getActivity() {
		return activity;
	}

	public void setActivity(String activity) {
		this.activity = activity;
	}

	public boolean isInstrument() {
		return instrument;
	}

	public void setInstrument(boolean instrument) {
		this.instrument = instrument;
	}

	public boolean isStopIfRunning() {
		return stopIfRunning;
	}

	public void setStopIfRunning(boolean stopIfRunning) {
		this.stopIfRunning = stopIfRunning;
	}

}
