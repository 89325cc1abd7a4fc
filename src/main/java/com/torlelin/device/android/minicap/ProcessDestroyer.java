/*
 * Force-kills the given process, ignores null, and always returns null, so a holder updated with
 * it ends up empty.
 */
package com.torlelin.device.android.minicap;

import java.util.function.UnaryOperator;

class ProcessDestroyer implements UnaryOperator<Process> {
	final MinicapClient owner;
	
	ProcessDestroyer(MinicapClient outer) {
		this.owner = outer;
	}
	
	public Process destroy(Process process) {
		if (process != null) {
			process.destroyForcibly();
		}
		return null;
	}

	@Override
	public Process apply(Process process) {
		return destroy(process);
	}
}
