package com.torlelin.utils;

import com.torlelin.imagestudio.model.ServiceStatus;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads Windows service state by parsing "sc query" output.
 */
public class WindowsServiceUtil {

	private static Logger _log = Logger.getLogger(WindowsServiceUtil.class);
	private static Map<String, ServiceStatus> statusMap = new HashMap<String, ServiceStatus>();

	static {
		// populating status map to know which state is service in by returned code (first int).
		statusMap.put("1", ServiceStatus.SERVICE_STATUS_STOPPED);
		statusMap.put("2", ServiceStatus.SERVICE_STATUS_STARTING);
		statusMap.put("3", ServiceStatus.SERVICE_STATUS_STOPPING);
		statusMap.put("4", ServiceStatus.SERVICE_STATUS_RUNNING);
	}
	

	/**
	 * Get the status of a windows service by running "sc query".
	 * In case there is an un-caught exception the service status will be: {@link ServiceStatus#SERVICE_STATUS_CANNOT_IDENTIFY}
	 * @param serviceName name of the service to query
	 * @return Window service state
	 */
	public static ServiceStatus queryStatus(String serviceName) {
		 
		 ServiceStatus retVal = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		 
		  try {

	 		// The name is joined into the command string and split on spaces, so names with spaces
	 		// need quotes, as in main.
	 		Process p = Runtime.getRuntime().exec("sc query " + serviceName);
	 		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	 		String inputLine = in.readLine();
	 		
	 		while (inputLine != null) {
	 			try {
	 				if (inputLine.contains(":")) {
	 					// idx comes from the trimmed line and is used on that same trimmed line;
	 					// the code is taken as three characters after the colon.
	 					int idx = inputLine.trim().indexOf(":");
	 					String intStr = inputLine.trim().substring(idx+1, idx+4).trim();
	 					// A STATE line gives the answer; earlier lines containing RUNNING only set
	 					// a provisional value.
	 					if (inputLine.trim().startsWith("STATE")) { 
			 				retVal = statusMap.get(intStr);
			 				break;
			 			} else if (inputLine.trim().contains("RUNNING")) { 
			 				retVal = statusMap.get(intStr);
			 			}
		            }
				} catch (Exception e) {
					//just go on in while loop to another line
				}
	 			
	 			inputLine = in.readLine();
	 		}
		  } catch (Exception e) {
			  _log.error("Cannot identify windows service status", e);
			  retVal = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		  }
		  
		  //just in case it's null, make sure it has a value anyway
		  if (retVal == null) {
			  retVal = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		  }
		  
		  return retVal;
	 }
	
	public static void main(String[] args) {
		System.out.println("ecaservice : " + queryStatus("ecaservice"));
		System.out.println("cloudserver : " + queryStatus("cloudserver"));
		System.out.println("IpOverUsbSvc : " + queryStatus("IpOverUsbSvc"));
		System.out.println("hidserv : " + queryStatus("hidserv"));
		System.out.println("Apple Mobile Service : " + queryStatus("\"Apple Mobile Device\""));
		System.out.println("Non Existent Service : " + queryStatus("NON_EXISTENT_SERIVCE"));
	}
}
