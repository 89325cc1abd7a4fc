/*
 * Finds a device whose attributes match a caller's XPath-style condition, reserves or registers
 * it, and later releases it. findDevice builds an XML document of all known devices and turns the
 * condition into an XPath expression. It then hands the matching nodes to findInList in up to four
 * passes of decreasing preference, and the first pass that returns a result wins. findInList skips
 * offline devices and devices bound to another client's controller, reserves remote devices,
 * registers devices not yet in the device manager and waits for them to be ready. releaseDevice
 * stops monitoring, optionally releases the cloud reservation and removes the device, and always
 * unbinds it from every controller.
 */
package com.torlelin.image.agent;

import com.torlelin.application.StudioConfig;
import com.torlelin.cloudserver.api.NotEnoughTokensException;
import com.torlelin.device.BaseIosDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListBuilder;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.image.AgentCommands;
import com.torlelin.image.agent.cloud.DeviceRecord;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloudcache.CloudServerCache;
import com.torlelin.utils.XMLUtils;
import com.google.common.base.Strings;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Attempts to find devices that match a certain device QUERY.
 */
public class DeviceFinder {
	
    private static Logger _log = Logger.getLogger(DeviceFinder.class);
    /**
     * Single shared instance; the constructor is private, so getInstance is the only way to obtain
     * one.
     */
    private static DeviceFinder instance = new DeviceFinder();

    public static DeviceFinder getInstance() {
        return instance;
    }
    boolean init = false;
    private DeviceFinder() {
    }
    
    /**
     * Check if there are any available (local or remote) devices on the host that qualify
     * for the provided QUERY, and if so - find a device and return it's serial in the result.<br><br>
     * 
     * Lookup order:<br>
     * 1. Local devices that are already in the list.<br>
     * 2. Devices (local or remote) that are already in the list.<br>
     * 3. Local devices that are not in the list.<br>
     * 4. Remote devices that are not in the list.<br>
     * Steps 1-3 are skipped in legacy mode.
     */
    public synchronized CommandResult findDevice(String query, String friendlyName, String clientId) {
    	// The method is synchronized on the singleton, so two lookups never scan and reserve
    	// devices at the same time.
    	CommandResult result = new CommandResult();
        Document deviceDocument = DeviceListBuilder.buildDevicesDocument();
        _log.info("Device dump:\n" + DeviceListBuilder.documentToString(deviceDocument));
        
        XPath xpath = XPathFactory.newInstance().newXPath();
            
        String queryExp = null;
        // An empty query matches every device node. Otherwise emulators are excluded unless the
        // query mentions @emulator, e.g. @os='ios' becomes //device[(@os='ios') and
        // not(@emulator='true') ] before normalizeQuery runs.
        if (query.equals("")) {
            queryExp = "//device";
        } else {
        	queryExp = String.format("//device[%s]", XMLUtils.normalizeQuery(buildFilter(query)));
        }
        
        // expand version conditions into version number / build number terms
        Matcher matcher = Pattern.compile("(@(?i)version(([<>]+)=*)'([^']+)')").matcher(queryExp);
        // Group 2 is the full operator and group 3 is the same operator without '='. For
        // @version>='V' the condition becomes (@versionnumber>'N' or (@versionnumber='N' and
        // @buildnumber>='B')), where N and B are the two parts parseVersion returns for V. Only
        // the first version condition found is expanded, though String.replace rewrites every
        // identical copy of it.
        if (matcher.find()) {
        	String[] parsedVersion = DeviceListBuilder.parseVersion(matcher.group(4));
        	String queryLogic = matcher.group(2);
        	String logic = matcher.group(3);
        	String matchQueryValue = 
        			"(@versionnumber" + logic + "'" + parsedVersion[0] +  "'" +
        			" or (@versionnumber='" + parsedVersion[0] +  "' and @buildnumber" + queryLogic + "'" + parsedVersion[1] + "'))";
        	queryExp = queryExp.replace(matcher.group(1), matchQueryValue);
        }
        else {
	        // A plain equality on version also matches longer dotted versions: @version='10'
	        // becomes (@version='10' or starts-with(@version, '10.')), which matches 10 and 10.2
	        // but not 100.
	        matcher = Pattern.compile("(@(?i)version='(\\S+)')").matcher(queryExp);
	        if (matcher.find()) {
	        	String version = matcher.group(2);
	        	String matchQueryValue = String.format("(@version='%s' or starts-with(@version, '%s.'))", version, version);
	        	queryExp = queryExp.replace(matcher.group(1), matchQueryValue);
	        }
        }

        _log.info("query: " + queryExp);
        NodeList foundNodes = null;
        try {
            foundNodes = (NodeList) xpath.compile(queryExp).evaluate(
                deviceDocument, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
        	_log.error("Exception while compiling xpath '" + queryExp + "'", e);
        	// A malformed expression surfaces to the caller as an InternalException tagged
        	// USER_INPUT_ERROR, after logging.
        	throw new InternalException(e, "Exception while compiling xpath '" + queryExp + "'", InternalException.USER_INPUT_ERROR);
        }

        _log.info("Result count: " + foundNodes.getLength());

        // When nothing matches, the method returns failure with the expanded expression in the
        // message, so the caller can see what was evaluated.
        if (foundNodes.getLength() == 0) {
        	result.setSuccess(false);
        	result.setErrorMessage("No device with the following information was found: " + queryExp);
        	return result;
        }
        else {
        	if (!StudioConfig.legacyMode) {
	        	_log.trace("Try to find existing local device");
	        	// Arguments are (checkIsInList, localOnly); each pass returns null when it finds
	        	// nothing, which lets the next, broader pass try.
	        	CommandResult findResult = findInList(foundNodes, true, true, friendlyName, clientId);
	        	if (findResult != null) {
	        		return findResult;
	        	}
	        	
	        	_log.trace("Try to find existing device (can be remote)");
	        	findResult = findInList(foundNodes, true, false, friendlyName, clientId);
	        	if (findResult != null) {
	        		return findResult;
	        	}
	
	        	_log.trace("Try to find local device (not in the list)");
	        	findResult = findInList(foundNodes, false, true, friendlyName, clientId);
	        	if (findResult != null) {
	        		return findResult;
	        	}	        		
        	}
        	_log.trace("Try to find remote device that is not in the list");
        	try {
        		// Only this final pass turns a NotEnoughTokensException into an error message; a
        		// null result means every candidate was skipped or failed.
        		CommandResult findResult = findInList(foundNodes, false, false, friendlyName, clientId);
        		if (findResult != null) {
        			return findResult;
        		}
        		else {
        			result.setErrorMessage("Failed to find an device");
        		}
        	}
           catch (NotEnoughTokensException e) {
        	   result.setErrorMessage("Failed to find an device, " + e.getMessage());
           }
           result.setSuccess(false);
           return result;
        }
    }

	/**
	 * Walks the nodes in document order and returns a success result for the first usable device,
	 * or null. A node is skipped when its status contains offline, when it fails the in-list or
	 * local filter, when another client's controller holds it, or when reserving it fails. Missing
	 * DOM attributes read as empty strings, so a node without added counts as not in the list and
	 * one without remote counts as remote.
	 */
	private CommandResult findInList(NodeList items, boolean checkIsInList, boolean localOnly, String friendlyName, String clientId) {
		boolean notEnoughTokens = false;
		NotEnoughTokensException nne = null;
		for (int i=0; items!= null && i< items.getLength(); i++) {
			CommandResult result = new CommandResult();
			Element node = (Element)items.item(i);
			String status = node.getAttribute("status");
			if (status!= null && status.toLowerCase().contains("offline")) {
				continue;
			}
			
			boolean isInList = "true".equalsIgnoreCase(node.getAttribute("added"));
			boolean isLocal = "false".equalsIgnoreCase(node.getAttribute("remote"));
			String serialNumber = node.getAttribute("serialnumber");
			
			if (checkIsInList && !isInList) {
				_log.info(serialNumber + " not added. Continue...");
				continue;
			}
			if (localOnly && !isLocal) {
				_log.info(serialNumber + " not local. Continue...");
				continue;
			}
			
			// skip devices already bound to another client's controller
			AgentCommands controller = ControllerManager.getInstance().findControllerForDevice(serialNumber); 
			// A null clientId equals no controller's ID, so in that case every bound device is
			// skipped.
			if (controller != null && !controller.getClientID().equalsIgnoreCase(clientId)) {
				continue;
			}
			
			// Counts reservations made for this node, so the reservation can be handed back below
			// if the node ends up unused.
			int reservesCount = 0;
			DeviceRecord deviceRecord = (DeviceRecord)node.getUserData("remote-device");

			boolean reserveRemote = !isLocal;
			if (reserveRemote) {
				try {
					// A node carrying a cloud record is reserved on the cloud server, except in
					// legacy mode. Either way the result is marked to release on exit and carries
					// the record as its artifact.
					if (deviceRecord != null) {
						if (!StudioConfig.legacyMode) {
							CloudServerManager.getInstance().reserveDevice(deviceRecord);
							reservesCount++;		
						}
						result.setReleaseOnExit(true);
						result.setArtifact(deviceRecord);
					}
					else if (isInList) {
						// A remote device already in the list has no cloud record; turning off its
						// auto refresh counts as reserving it here. A false return or a missing
						// device skips the node through the generic catch below.
						Device device = DeviceManager.getInstance().getDeviceBySerial(serialNumber); 
						boolean reservationResult = device != null && device.setAutoRefresh(false);
						if (!reservationResult) {
							throw new RuntimeException("Could not reserve device " + serialNumber);
						}
					}
				} catch (NotEnoughTokensException e) {
					// The last token shortage is remembered and the loop goes on; it is thrown
					// after the loop only if no node succeeds.
					_log.warn("Unable to reserve device - not enough tokens", e);
					notEnoughTokens = true;
					nne = e;
					continue;
				}
				catch (Exception e) {
					_log.warn("Unable to reserve device", e);
					continue;
				}
			}
			if (!isInList) {
				// The device must already be known to DeviceManager under the same serial,
				// compared ignoring case. If none matches, nothing is added and the loop moves on.
				for (Device temp : DeviceManager.getInstance().getAllDevices()) {
					if (serialNumber.equalsIgnoreCase(temp.getDeviceInfo().getSerialNumber())) {
						// Name fallback order: friendlyName, then the node's name attribute, then
						// the device model for iOS types or the node's model attribute otherwise.
						String temporaryDeviceName = friendlyName;
						if (Strings.isNullOrEmpty(temporaryDeviceName)) {
							temporaryDeviceName = node.getAttribute("name");
							if (Strings.isNullOrEmpty(temporaryDeviceName)) {
								if (temp.getDeviceInfo() != null && 
										(temp.getDeviceInfo().getDeviceType() == DeviceType.IOS
										|| temp.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
									temporaryDeviceName = temp.getDeviceInfo().getModel();
								}
								else {
									temporaryDeviceName = node.getAttribute("model");
								}
							}
						}
						String updatedName = DeviceManager.getInstance().generateDeviceName(temp, temporaryDeviceName);
						temp.getDeviceInfo().setName(updatedName);
						if (temp instanceof BaseIosDevice) {
							// Failures to switch an iOS device into automated mode are ignored and
							// do not stop the device from being added.
							try {
								((BaseIosDevice)temp).setAutomated(true);
							} catch (Exception e) {}
						}
						DeviceManager.getInstance().addDevice(temp);
						// Waiting happens after addDevice, and success is reported even if the
						// device never becomes ready.
						waitUntilReady(temp);
						result.setClientID(clientId);
						result.setSerialNumber(serialNumber);
						result.setDeviceName(temp.getDeviceInfo().toString());
						result.setSuccess(true);
						return result;
					}
				}
			}
			else {
				// A device already in the list is returned only when it is streaming; a friendly
				// name, if given, renames it.
				Device temp = DeviceManager.getInstance().getDeviceBySerial(serialNumber);
				waitUntilReady(temp);
				if (temp != null && temp.isStreaming()) {
					result.setSerialNumber(serialNumber);
					String updatedDeviceName = friendlyName;
					if (!Strings.isNullOrEmpty(updatedDeviceName)) {
						updatedDeviceName = DeviceManager.getInstance().generateDeviceName(temp, updatedDeviceName);
						temp.getDeviceInfo().setName(updatedDeviceName);
					}
					result.setDeviceName(temp.getDeviceInfo().toString());
					result.setClientID(clientId);
					result.setSuccess(true);
					return result;
				}
			}
			// Reached only when this node produced no result, so a cloud reservation taken for it
			// is handed back before the next node is tried.
			if (reservesCount > 0) {
				try {
					CloudServerManager.getInstance().releaseDevice(deviceRecord, true, false);
				} catch (Exception e) {
					_log.error("Unable to release device", e);
				}
			}
		}
		// Thrown only when no node succeeded; reservation failures of any other kind never cause
		// it.
		if (notEnoughTokens) {
			throw nne;
		}
		return null;
	}

	/**
	 * Polls the status once a second for at most 30 tries, about 30 seconds, and stops early at
	 * Ready or Open. It returns silently if neither state is reached. WP8 emulators are not waited
	 * for, and interrupts are swallowed while polling continues.
	 */
	private void waitUntilReady(Device temp) {
		if (!temp.getDeviceInfo().isEmulator() || temp.getDeviceInfo().getDeviceType() != DeviceType.WP8) {
			for (int i = 0; i < 30; i++) {
				if (temp.getStatus() != DeviceStatus.Ready && temp.getStatus() != DeviceStatus.Open) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Resolves the device by name and returns its serial number, or null when the name or serial
	 * cannot be resolved. Any failure in the steps is logged and rethrown, but the finally block
	 * still unbinds the serial from every controller that holds it.
	 */
	public String releaseDevice(String deviceName, boolean removeDevice, boolean releaseOnCloud) {
		_log.info("Release device: " + deviceName);
		Collection<AgentCommands> controllers = 
				ControllerManager.getInstance().getControllers();
        String serialNumber = 
        		DeviceManager.getInstance().findSerialNumber(deviceName);
        Device device = DeviceManager.getInstance().getDeviceBySerial(serialNumber);
        if (serialNumber == null) {
        	_log.warn("Couldn't identify device: " + deviceName);
        	return null;
        }
        else if (device == null) {
        	_log.error("Couldn't find device with SN: " + serialNumber);
        	return null;
        }
        try {
        	try {
            	// A device with no screen state is opened first, and only then is its monitor
            	// stopped.
            	if (device.getScreenState() == null) {
            		device.openDevice();
            	}
            	device.stopMonitor();
        	}
        	catch (Exception e) {
        		_log.error("Failed to Close Reflection or Stop Monitors on device: " + deviceName, e);
        		throw e;
        	}
        	if (releaseOnCloud) {
        		try {
					// Cloud release needs both a remote device and a matching CloudServerCache
					// entry; without both, the failure is only logged.
					DeviceRecord deviceRecord = findCacheEntry(device);
	        		if (device.getDeviceInfo().isRemote() && deviceRecord != null) {
	        			CloudServerManager.getInstance().releaseDevice(deviceRecord, false);
	        		}
	        		else {
	        			_log.error("Couldn't release device " + device.getDeviceInfo().getName());
	        		}
	        	}
	        	catch (Exception e) {
	        		_log.error("Failed to release device on cloud: " + deviceName, e);
	        		throw e;
	        	}
        	}

        	if (removeDevice) {
        		try {
	        		DeviceManager.getInstance().removeDevice(device);
	        	}
	        	catch (Exception e) {
	        		_log.error("Failed to Remove device from Device Manager: " + deviceName, e);
	        		throw e;
	        	}
    		}
        }
        finally {
        	// Runs even when an earlier step threw, using the controller collection read at the
        	// start.
        	for (AgentCommands controller : controllers) {
            	if (ControllerManager.getInstance().unbindDevice(controller, serialNumber)) {
            		_log.info("Device " + deviceName + " was released from the client's Controller " + controller.getClientID());
            	}
        	}
        }
    	return serialNumber;
	}

	/**
	 * Looks up the cloud record by the device's serial number in the shared cache.
	 */
	private DeviceRecord findCacheEntry(Device device) {
		return 
				CloudServerCache.CACHE.findDevice(device.getDeviceInfo().getSerialNumber());
	}
    
	private static String buildFilter(String query) {
		if (query.contains("@emulator=")) {
			return query;
		}
		
		String result = "(" + query + ")";
		result += " and not(@emulator='true') ";
		return result;
	}
}
