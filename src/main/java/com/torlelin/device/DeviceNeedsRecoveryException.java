/*
 * Signals that a device operation left the device needing recovery. It carries the suggested
 * recovery method and an optional operation result string beside the message.
 */
package com.torlelin.device;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.DontObfuscate;

/**
 * Thrown when the device needs recovery. The message holds the suggested
 * recovery method and, if given, the cause.
 */
public class DeviceNeedsRecoveryException extends InternalException {
	private static final long serialVersionUID = -4399580458990068228L;
	public final DeviceRecoveryMethod suggestedRecoveryMethod;
	public final String suppressedResult;

	public DeviceNeedsRecoveryException(DeviceRecoveryMethod recoveryMethod,
			String reason) {
		this(recoveryMethod, reason, null);
	}

	public DeviceNeedsRecoveryException(
			DeviceRecoveryMethod suggestedRecoveryMethod, String reason,
			String operationResult) {
		// The message is the method's suggestion text plus a "\nCause: " line when reason is not
		// null, so Reboot with reason "timeout" gives the reboot text followed by "Cause:
		// timeout". No underlying throwable is passed, and the category is DEVICE_INTERACTION. The
		// method must not be null.
		super(null, suggestedRecoveryMethod.toString()
				+ (((reason != null) ? ("\nCause: " + reason) : "")),
				DEVICE_INTERACTION);
		this.suggestedRecoveryMethod = suggestedRecoveryMethod;
		// May be null; the two-argument constructor leaves it so.
		suppressedResult = operationResult;
	}

	/**
	 * The method for recovery from an error on the device.
	 */
	@DontObfuscate
	public enum DeviceRecoveryMethod {
		Reboot("The device requires reboot in order to re-initialize unstable processes. Please Reboot it manually. It is recommended to release used devices occasionally during long tests."), RestartAutomation(
				"Some UI Automation capabilities are unstable or lost. It is recommended to release used devices occasionally during long tests."), AutomationRestarted(
				"Some UI Automation capabilities have been lost, and the current operation might have failed. If this causes tests to fail, please try to run them again and report a bug.");

		private String humanReadableSuggestion;

		private DeviceRecoveryMethod(String humanReadableSuggestion) {
			this.humanReadableSuggestion = humanReadableSuggestion;
		}

		@Override
		public String toString() {
			// Returns the suggestion text rather than the constant name, and the exception message
			// embeds this text; use name() for the constant.
			return humanReadableSuggestion;
		}
	}
}
