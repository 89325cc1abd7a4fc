/*
 * Turns a numeric Sentinel HASP status code into readable text for license messages. A fixed table
 * of codes and descriptions is checked first. For a code missing from the table, reflection over
 * the HaspStatus class looks for a static final constant holding that value and uses the
 * constant's name instead. Either way the result starts with the code, so callers get the number
 * even when no description or name exists.
 */
package com.torlelin.License;

import Aladdin.HaspStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class HaspErrorMessages {

	/**
	 * Filled once in the static initializer below and only read by this class afterwards. Keys are
	 * status codes and values are the sentence shown after the code prefix. The map is
	 * package-visible and mutable, so any entry added later is picked up by getErrorMessage.
	 */
	static Map <Integer, String> errorMessages = new HashMap<>();

	static {
		// Codes 0 to 78 run without gaps, so any code in that range gets a table message and never
		// reaches the reflection fallback.
		errorMessages.put(0, "Request successfully completed");
		errorMessages.put(1, "Request exceeds Sentinel protection key memory range");
		errorMessages.put(2, "Legacy HASP HL Run-time API: Unknown/Invalid Feature ID option");
		errorMessages.put(3, "System out of memory");
		errorMessages.put(4, "Too many open sessions");
		errorMessages.put(5, "Access to Feature denied");
		errorMessages.put(6, "Legacy decryption function cannot work on Feature");
		errorMessages.put(7, "Your License has expired");
		errorMessages.put(8, "Encrypted/decrypted data length too short to execute function call");
		errorMessages.put(9, "Invalid handle passed to function");
		errorMessages.put(10, "Specified File ID not recognized by API");
		errorMessages.put(11, "Installed driver too old to execute function");
		errorMessages.put(12, "Real-time clock (RTC) not available");
		errorMessages.put(13, "Generic error from host system call");
		errorMessages.put(14, "Required driver not installed");
		errorMessages.put(15, "Unrecognized file format for update");
		errorMessages.put(16, "Unable to execute function in this context");
		errorMessages.put(17, "Binary data passed to function does not contain an update");
		errorMessages.put(18, "Sentinel protection key not found");
		errorMessages.put(19, "Required XML tags not found");
		errorMessages.put(20, "Update request not supported by Sentinel protection key");
		errorMessages.put(21, "Update counter not set correctly");
		errorMessages.put(22, "Invalid Vendor Code passed");
		errorMessages.put(23, "Sentinel protection key does not support encryption type");
		errorMessages.put(24, "Passed time value outside supported value range");
		errorMessages.put(25, "Real-time clock battery out of power");
		errorMessages.put(26, "Acknowledge data requested by the update ack_data parameter is NULL");
		errorMessages.put(27, "Program running on a terminal server");
		errorMessages.put(28, "Requested Feature type not implemented");
		errorMessages.put(29, "Unknown algorithm used in V2C file");
		errorMessages.put(30, "Signature verification operation failed");
		errorMessages.put(31, "Requested Feature not found");
		errorMessages.put(32, "Access log not enabled");
		errorMessages.put(33, "Communication error between API and local Sentinel License Manager");
		errorMessages.put(34, "Vendor Code not recognized by API");
		errorMessages.put(35, "Invalid XML specification");
		errorMessages.put(36, "Invalid XML scope");
		errorMessages.put(37, "Too many Sentinel protection keys currently connected");
		errorMessages.put(38, "Too many users currently connected");
		errorMessages.put(39, "Session was interrupted");
		errorMessages.put(40, "Communication error between local and remote Sentinel License Managers");
		errorMessages.put(41, "Feature expired");
		errorMessages.put(42, "Sentinel License Manager version too old");
		errorMessages.put(43, "An input/output error occurred in the secure storage area");
		errorMessages.put(44, "Update installation not permitted");
		errorMessages.put(45, "System time has been tampered with");
		errorMessages.put(46, "Communication error occurred in secure channel");
		errorMessages.put(47, "Corrupt data exists in secure storage area of Sentinel protection key");
		errorMessages.put(48, "Unable to find Vendor library");
		errorMessages.put(49, "Unable to load Vendor library");
		errorMessages.put(50, "Unable to locate any Feature matching scope");
		errorMessages.put(51, "Protected application is running on a virtual machine, but one or more Features " +
				"are not enabled for virtual machines.");
		errorMessages.put(52, "Sentinel SL key locked to different hardware.");
		errorMessages.put(53, "Login denied because of user restrictions");
		errorMessages.put(54, "Trying to install a V2C file with an update counter that is out of sequence with " +
				"update counter in the Sentinel protection key. Values of update counter in file are lower than those " +
				"in Sentinel protection key.");
		errorMessages.put(55, "Trying to install a V2C file with an update counter that is out of sequence with the " +
				"update counter in the Sentinel protection key. First value in file is more-than-1 greater than value " +
				"in Sentinel protection key.");
		errorMessages.put(56, "Vendor library is too old");
		errorMessages.put(57, "Check in of a file (such as  V2C, H2R) using Admin Control Center failed, " +
				"possibly because of illegal format");
		errorMessages.put(58, "Invalid XML RECIPIENT parameter");
		errorMessages.put(59, "Invalid XML detach_action parameter");
		errorMessages.put(60, "hasp_transfer scope does not specify a unique Product");
		errorMessages.put(61, "Invalid Product information");
		errorMessages.put(62, "Update can only be applied to recipient machine specified in hasp_detach(), not to this machine");
		errorMessages.put(63, "Invalid detached license duration period specified. Duration must be less than or " +
				"equal to maximum allowed for this license Duration extension is to a date earlier than the " +
				"expiration date of the current detached license.");
		errorMessages.put(64, "Cloned Sentinel SL storage detected. Feature unavailable.");
		errorMessages.put(65, "Specified v2c update was already installed in the LLM");
		errorMessages.put(66, "Specified Key ID is in Inactive state");
		errorMessages.put(67, "No detachable Feature exists in the specified key from which the detached " +
				"license is requested");
		errorMessages.put(68, "The specified scope does not specify a unique host");
		errorMessages.put(69, "Rehost action is not allowed for the specified HASP  ID");
		errorMessages.put(70, "Original license has been transferred to another machine. Therefore, the license " +
				"cannot be returned to the source machine.");
		errorMessages.put(71, "Old rehost license cannot be applied. A rehost-counter mismatch occurred ");
		errorMessages.put(72, "A v2c file was not found or access was denied");
		errorMessages.put(73, "The license cannot be extended because the number of detached licenses is greater " +
				"than the number of concurrent licenses allowed");
		errorMessages.put(74, "On a virtual machine: The user attempted to detach a Product that contains a Feature " +
				"that is not enabled for virtual machines.");
		errorMessages.put(75, "The user attempted to rehost a protection key from a virtual machine, but the " +
				"protection key contains a Feature that is not enabled for virtual machines.");
		errorMessages.put(76, "The user attempted to format an SL-AdminMode key or to migrate an SL-Legacy key " +
				"to an SL-AdminMode key. However, a Product is currently detached from the key.");
		errorMessages.put(77, "For a rehost operation: The fingerprint of the target machine was collected " +
				"using tools (RUS utility or Licensing API) earlier than Sentinel LDK v.7.0.");
		errorMessages.put(78, "A secure storage ID mismatch occurred.");
		// After 78 the table jumps to sparse groups: 400 to 401, 500 to 503, 525, 698 and 699. Any
		// other code, such as 100 or 600, falls through to getFieldName.
		errorMessages.put(400, "Unable to locate dynamic library for API");
		errorMessages.put(401, "Dynamic library for API is invalid");
		errorMessages.put(500, "Object was incorrectly initialized");
		errorMessages.put(501, "Scope string is too long (maximum length is 32 KB)");
		errorMessages.put(502, "Logging in twice to same object");
		errorMessages.put(503, "Logging out twice from same object");
		errorMessages.put(525, "Incorrect use of system or platform");
		errorMessages.put(698, "Requested function was not implemented");
		errorMessages.put(699, "Internal error occurred in the API");
	}

	/**
	 * Scans only the fields declared directly on HaspStatus and returns the name of the first
	 * static final one whose int value equals n. Field order from getDeclaredFields is not
	 * guaranteed, so if two constants share a value, either name may come back. Returns an empty
	 * string when no constant matches.
	 */
	public static String getFieldName(int n) {
		Class<HaspStatus> c = HaspStatus.class;
		Field[] fields = c.getDeclaredFields();
		for (Field field : fields) {
			// The current accessibility flag is saved so the finally block can put it back,
			// including on the early return after a match.
			boolean isAccessible = field.isAccessible();
			try {
				field.setAccessible(true);
				int mods = field.getModifiers();
				// Instance fields are skipped because getInt(null) needs a static field, and the
				// final check limits matches to constants.
				if (Modifier.isStatic(mods) && Modifier.isFinal(mods)) {
					try {
						// An IllegalAccessException on one field only skips that field, and the
						// loop goes on to the next.
						if (field.getInt(null) == n) {
							return field.getName();
						}
					} catch (IllegalAccessException ex) {
					}
				}
			} finally {
				// Runs for every field, including the one that returns, so setAccessible(true)
				// never outlasts the check of a single field.
				field.setAccessible(isAccessible);
			}
		}

		return "";
	}

	/**
	 * Builds "[Error code: N] " followed by the table text, or by the HaspStatus constant name
	 * when the table has no entry. For 7 this gives "[Error code: 7] Your License has expired".
	 * For 100, which is not in the table, the prefix is followed by the name of a HaspStatus
	 * constant equal to 100, or by nothing when no such constant exists.
	 */
	public static String getErrorMessage(int errCode) {
		// A null result means the code is absent, since no table entry maps to null.
		String msg = errorMessages.get(errCode);
		if(msg != null) {
			return "[Error code: " + errCode + "] " + msg;
		} else {
			return "[Error code: " + errCode + "] " + getFieldName(errCode);
		}
	}
}
