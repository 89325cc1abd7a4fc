/*
 * Records the progress of opening a device as named steps, each with a status, optional details or
 * exception, and timing. Static step lists per device type fix the display order and give the
 * percentages sent to an optional ProgressMonitor2. reportStep and its aliases start a step with a
 * fresh "Not Available" record stamped with the current time; the status methods and most
 * DeviceLogger methods pass into updateRecord, which sets the status and elapsed time.
 * getProperties returns the records in the order of the type's list, while the static overloads
 * forward to the device's connection info.
 */
package com.torlelin.device;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.utils.ProgressMonitor2;

import org.apache.log4j.Logger;

public class DeviceOpenProgress implements DeviceLogger {
	private static Logger log = Log4jConfigurator.getLogger(DeviceOpenProgress.class);
	/**
	 * Keyed by the exact step text, leading spaces and tabs included, so callers must pass the
	 * same strings as the static lists for getProperties to find them.
	 */
	private Map<String, PropertyRecord> records = new HashMap<String, PropertyRecord>();
	private DeviceType deviceType;
	
	private static List<String> commonSteps = new LinkedList<String>();
	private static List<String> imageSteps = new LinkedList<String>();
	private static List<String> androidSteps = new LinkedList<String>();
	private static List<String> iosSteps = new LinkedList<String>();
	private static List<String> wp8Steps = new LinkedList<String>();
	/**
	 * IOS and IOS_APP share one list; other types have no entry here.
	 */
	private static Map<DeviceType, List<String>> stepsByType = new HashMap<DeviceType, List<String>>();
	private ProgressMonitor2 progressMonitor = null;
	static{
		commonSteps.add("Cloud Server Connectiivity");
		commonSteps.add("Device Host Machine Connectivity");	
		commonSteps.add("1. Validate Device Reservation");
		commonSteps.add("2. Validate License");
		commonSteps.add("3. Init Injector - 1st try");
		commonSteps.add("3. Init Injector - 2nd try");
		
		imageSteps.add("Get Device Image");
		imageSteps.add("Screen Quality (0-100)");
		imageSteps.add("Bandwidth (KB/Sec)");				
		
		// Each type list starts with commonSteps and ends with imageSteps, so ANDROID holds 6 + 17
		// + 3 = 26 steps, IOS 23 and WP8 10.
		androidSteps.addAll(commonSteps);
		androidSteps.add(" 3.1 Local Device");
		androidSteps.add(" 3.2 Add Remote Agent");
		androidSteps.add(" 3.3 Find Bridge");
		androidSteps.add("\t 3.4 Init Multiplier");
		androidSteps.add("\t 3.5 UI Automator Initialization");
		androidSteps.add("\t \t3.5.1 Create Automator - 1st try");
		androidSteps.add("\t \t3.5.1 Create Automator - 2nd try");
		androidSteps.add("\t \t3.5.2 Init Automator - 1st try");
		androidSteps.add("\t \t3.5.2 Init Automator - 2nd try");
		androidSteps.add(" 3.5.2.1 Push UI Automator file");
		androidSteps.add(" 3.5.2.2 Screen Server Started");
		androidSteps.add("\t \t3.5.3 Create Injector");
		androidSteps.add("\t 3.6 Write File to SD Card");
		androidSteps.add("\t 3.7 Create New Injector");
		androidSteps.add(" 3.8 Instrumentation connection");
		androidSteps.add("\t 3.9 Run Injector");
		androidSteps.add("\t3.10 Wake Screen");
		androidSteps.addAll(imageSteps);
		
		iosSteps.addAll(commonSteps);
		iosSteps.add("\t3.1 Find Bridge");
		iosSteps.add("\t3.2 Get Host Properties");
		iosSteps.add("\t3.3 Create Injector");
		iosSteps.add("\t3.4 Run UI automation");
		iosSteps.add("\t3.4.1 Provision Profile Exists on the device");
		iosSteps.add("\t3.4.2 Provision Profile Exists on the server");
		iosSteps.add("\t3.4.3 Get cached instruments connection");
		iosSteps.add("\t3.4.4 Paltiel Uploaded to Device Host Machine");
		iosSteps.add("\t3.4.5 Instruments Connection Established");
		iosSteps.add("\t3.4.6 UI Automation is Enabled");
		iosSteps.add("\t3.4.7 Screen Server Started");
		iosSteps.add("\t3.5 Run Injector");
		iosSteps.add("\t3.6 Wake Monitor");
		iosSteps.add("\t3.7 Wake Screen");
		iosSteps.addAll(imageSteps);
		
		wp8Steps.addAll(commonSteps);
		wp8Steps.add("3.1 Coded UI test is running on device");
		wp8Steps.addAll(imageSteps);	

		stepsByType.put(DeviceType.ANDROID, androidSteps);
		stepsByType.put(DeviceType.IOS, iosSteps);
		stepsByType.put(DeviceType.IOS_APP, iosSteps);
		stepsByType.put(DeviceType.WP8, wp8Steps);
		
	}

	public DeviceOpenProgress(DeviceType deviceType) {
		super();
		this.deviceType = deviceType;
	}
	
	public DeviceOpenProgress(DeviceType deviceType, ProgressMonitor2 progressMonitor) {
		this.deviceType = deviceType;
		this.progressMonitor = progressMonitor;		
	}
	
	public DeviceType getDeviceType() {
		return deviceType;
	}
	
	/**
	 * Adds the commonSteps size to the type list size: ANDROID gives 6 + 26 = 32, WP8 6 + 10 = 16,
	 * and a type without a list gives 6.
	 */
	private int totalSteps(){
		int size = commonSteps.size();
		if (deviceType == DeviceType.ANDROID){
			size += androidSteps.size();
		} else if (deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP){
			size += iosSteps.size();
		} else if (deviceType == DeviceType.WP8){
			size += wp8Steps.size();
		}
		return size;
	}
	
	/**
	 * A common step returns its position in commonSteps; any other returns its position in the
	 * type list plus 6. Example: " 3.1 Local Device" on ANDROID sits at 6, giving 12. An unknown
	 * step gives 5 for a listed type and -1 otherwise.
	 */
	private int stepIndex(String step){
		int iSteps = commonSteps.indexOf(step);
		if (iSteps != -1){
			return iSteps;
		}		

		if (deviceType == DeviceType.ANDROID){
			iSteps = androidSteps.indexOf(step) + commonSteps.size();			
		} else if (deviceType == DeviceType.IOS || deviceType == DeviceType.IOS_APP){
			iSteps = iosSteps.indexOf(step) + commonSteps.size();
		} else if (deviceType == DeviceType.WP8){
			iSteps = wp8Steps.indexOf(step) + commonSteps.size();
		}
		return iSteps;
	}
	
	private String stepSuffix(String step){
		int iStep = stepIndex(step);
		int iSteps = totalSteps();
		return " (Step " + iStep + " of " + iSteps + ")";
	}
	
	/**
	 * Trims the step and, if it starts with a digit, drops the text before the first space while
	 * keeping that space: "\t 3.4 Init Multiplier" becomes " Init Multiplier". An empty step, or a
	 * digit-led one with no space, throws and the catch returns the trimmed text.
	 */
	private String displayName(String step){				
		if (step == null){
			return null;
		}
		try {
			step = step.trim();
			char first = step.charAt(0);
			if (Character.isDigit(first)){
				int index = step.indexOf(" ");
				step = step.substring(index);
			}			
			return step;
		} catch (Exception e){
			log.warn("Cannot extract step name for display in progress bar of open device", e);
			return step;
		}
	}
	
	/**
	 * Truncates toward zero: step 12 of 32 gives 37.
	 */
	private int percentOf(String step){
		return (int) ((double)stepIndex(step) / totalSteps() * 100);
	}
	
	public static void reportStep(Device device, String step){
		if (device != null){
			device.getConnectionInfo().reportStep(step);
		}
	}
	
	public void reportStep(String step){
		if (progressMonitor != null){
			progressMonitor.setProgress(percentOf(step), displayName(step) + stepSuffix(step));
		}
		// Starting a step replaces any earlier record for it; the start time goes into the expiry
		// field, which updateRecord later turns into elapsed time.
		PropertyRecord q = new PropertyRecord(step, "Not Available");
		q.setExpiryTime(System.currentTimeMillis());
		records.put(step, q);
	}
	
	public static void reportStatus(Device device, String step, String status){
		if (device != null){
			device.getConnectionInfo().updateRecord(step, status, null, null);
		}
	}
	
	public static void reportStatus(Device device, String step, String status, String details){
		if (device != null){
			device.getConnectionInfo().updateRecord(step, status, details, null);
		}
	}
	
	public static void reportStatus(Device device, String step, String status, Exception e){
		if (device != null){
			device.getConnectionInfo().updateRecord(step, status, null, e);
		}
	}
	
	public void reportStatus(String step, String status){
		updateRecord(step, status, null, null);		
	}
	
	public void reportStatus(String step, String status, String details){		
		updateRecord(step, status, details, null);
	}
	
	public void reportStatus(String step, String status, Exception e){
		updateRecord(step, status, null, e);
	}
	
	
	public void record(String step, String status){
		updateRecord(step, status, null, null);
	}

	public void startStep(String step){
		reportStep(step);
	}

	public void reportStarted(String step){
		reportStep(step);
	}

	public void reportFinished(String step, String status){
		updateRecord(step, status, null, null);
	}

	public void reportFailure(String step, String status, Exception e){
		updateRecord(step, status, null, e);
	}

	@Override
	public void logMessage(String msg) {
		log.info(msg);
	}

	@Override
	public void logEvent(String eventType, String message, String reportMsg) {
		// Only events with a report message become records, keyed by event type, with the report
		// message as status and the message as details.
		log.info(eventType + ": " + message);
		if (reportMsg != null) {
			updateRecord(eventType, reportMsg, message, null);
		}
	}

	@Override
	public void logException(String msGeneralError, String msExceptionOnDevice, Exception e) {
		log.error(msGeneralError, e);
		updateRecord(msGeneralError, "Failure", msExceptionOnDevice, e);
	}

	@Override
	public void logDetails(String msg, String value) {
		updateRecord(msg, value, null, null);
	}

	@Override
	public void setDebugMode(boolean debugmode) {
	}

	private void updateRecord(String step, String status, String details, Exception e){
		PropertyRecord q = records.get(step);	
		// A messageless exception is swapped for a new one holding just its class simple name, so
		// the record has text to show; the original stack trace is not kept.
		if (e != null && e.getMessage() == null){
			e = new Exception(e.getClass().getSimpleName());
		}
		if (q != null){				
			q.setPropertyValue(status);
			if (details != null){
				q.setDetails(details);
			}
			if (e != null){
				q.setException(e);
			}
		} else {
			// For a new record details take precedence: given both details and an exception, only
			// the details reach the constructor.
			if (details == null && e == null){
				q = new PropertyRecord(step, status);
			} else if (details != null){
				q = new PropertyRecord(step, status, details);
			} else if (e != null){
				q = new PropertyRecord(step, status, e);
			}		
			records.put(step, q);
		}
		// For steps started through reportStep the update time becomes elapsed milliseconds, e.g.
		// start 1000 and now 4500 give 3500.
		if (q != null && q.getExpiryTime() != 0L){
			q.setUpdateTime(System.currentTimeMillis() - q.getExpiryTime());
		}		
	}

	
	public List<PropertyRecord> getProperties(){
		PropertyRecord record = null;
		List<PropertyRecord> steps = new LinkedList<PropertyRecord>();
		// Unreported steps appear as "Not Available" placeholders that are not stored; reported
		// steps whose text is not in the list are left out.
		for(String key : stepsByType.get(getDeviceType())){
			record = records.get(key);
			if (record == null){
				record = new PropertyRecord(key, "Not Available");
			}
			steps.add(record);
		}
		return steps;
	}
	
	
}
