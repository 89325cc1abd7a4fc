/*
 * Asks Windows for a service's state by running "sc query" and parsing its text output into a
 * ServiceStatus. State codes 1 to 4 map through a static table. Any other code, and any I/O
 * failure, yields SERVICE_STATUS_CANNOT_IDENTIFY. The main method prints the status of four named
 * services.
 */
package com.torlelin.imagestudio.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class WindowsServiceUtil {
	private static Map<String,ServiceStatus> statusByCode = new HashMap<String,ServiceStatus>();
	
	static {
		statusByCode.put("1", ServiceStatus.SERVICE_STATUS_STOPPED);
		statusByCode.put("2", ServiceStatus.SERVICE_STATUS_STARTING);
		statusByCode.put("3", ServiceStatus.SERVICE_STATUS_STOPPING);
		statusByCode.put("4", ServiceStatus.SERVICE_STATUS_RUNNING);
	}
	
	public static void main(String[] args) {
		System.out.println("ecaservice : " + queryServiceStatus("ecaservice"));
		System.out.println("cloudserver : " + queryServiceStatus("cloudserver"));
		System.out.println("IpOverUsbSvc : " + queryServiceStatus("IpOverUsbSvc"));
		System.out.println("hidserv : " + queryServiceStatus("hidserv"));		
	}
	
	public static ServiceStatus queryServiceStatus(String serviceName) {
		ServiceStatus res = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		
		try {
			Process process = Runtime.getRuntime().exec("sc query " + serviceName);
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			String line = br.readLine();
			while (line != null) {
				if(line.trim().startsWith("STATE")) {
					int pos = line.trim().indexOf(":");
					// Takes at most three characters after the colon, so "STATE : 4 RUNNING" gives
					// " 4 ", which trims to "4" and maps to running. A code not in the table maps
					// to null, which is replaced below.
					String code = line.trim().substring(pos+1, pos+4).trim();
					res = statusByCode.get(code);
				}
				
				line = br.readLine();
			}
		} catch (IOException e) {
			res = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		}
		
		if(res == null) {
			res = ServiceStatus.SERVICE_STATUS_CANNOT_IDENTIFY;
		}
		
		return res;
	}
}
