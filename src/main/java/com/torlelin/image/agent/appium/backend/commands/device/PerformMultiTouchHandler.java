package com.torlelin.image.agent.appium.backend.commands.device;

import java.util.List;
import java.util.Map;

/**
 * Runs several touch chains, one finger each, interleaving them step by step.
 */
public class PerformMultiTouchHandler extends PerformTouchActionHandler {

	@Override
	@SuppressWarnings("unchecked")
	protected void runCommand() {
		List<List<Object>> chains = (List<List<Object>>) params.get("actions");
		// The longest chain sets the step count. With chains of 3 and 1 actions, steps 1 and 2 run
		// only the first chain.
		int steps = chains.stream().mapToInt(List::size).max().orElse(0);
		for (int step = 0; step < steps; step++) {
			// The finger number is the chain's index, starting at 0.
			for (int finger = 0; finger < chains.size(); finger++) {
				if (step < chains.get(finger).size()) {
					perform((Map<String, Object>) chains.get(finger).get(step), finger);
				}
			}
		}
	}
}
