/*
 * Condition given to the log process handle: for each output buffer it is asked about, it marks
 * the buffer as read and accepts it.
 */
package com.torlelin.device.ios;

import java.util.function.Predicate;

class LogLinePredicate implements Predicate<com.torlelin.utils.OutputBuffer> {
	LogLinePredicate(SimulatorLogStream simulatorLogStream) {
		this.owner = simulatorLogStream;
	}

	@Override
	public boolean test(com.torlelin.utils.OutputBuffer str) {
		str.markRead();
		return true;
	}
	
	final SimulatorLogStream owner;
}
