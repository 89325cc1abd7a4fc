/*
 * Static helpers for iOS device setup: reading identity values over lockdown, starting an app or
 * mayfly through the device's remote agent, posting JSON and buffering the reply, making sure a
 * provisioning profile is installed, and warning about profiles near expiry. The agent helpers
 * parse the device's host:port address, open a client and close any client they opened in finally.
 * Profile work goes through the ProvisioningProfiles singleton, with a cloud-server download as
 * the fallback when loading fails. Most failures are only logged; a few are rethrown as runtime
 * exceptions.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceOpenProgress;
import com.torlelin.device.instrumentation.ios.ProvisioningSigner;
import com.torlelin.device.ios.profile.ProfileImporter;
import com.torlelin.device.ios.profile.ProvisioningProfile;
import com.torlelin.device.ios.profile.ProvisioningProfiles;
import com.torlelin.image.ToastLength;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.HttpExecutor;
import com.torlelin.image.agent.cloud2.CloudServerManager;
import com.torlelin.image.agent.cloud2.ConnectionState2;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.TempFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.SwingUtilities;

import imagestudio.Toast;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class IosDeviceUtils {
	private static Logger _log = Logger.getLogger(IosDeviceUtils.class);

	/**
	 * DEVICE_TYPE, PRODUCT_VERSION and DEVICE_NAME of a USB device, read with lockdown's GetValue over
	 * the usbmux bridge; a value that can't be read is left out.
	 */
	public static java.util.Map<String, String> getDeviceProperties(String serial) {
		// Returned as is when the serial is unknown, so an empty map can mean no device rather
		// than an error.
		java.util.Map<String, String> props = new java.util.HashMap<>();
		com.torlelin.image.agent.iphone.iosbridge.IosDevice device = com.torlelin.image.agent.iphone.iosbridge.IosDeviceRegistry.getInstance().findDeviceBySerial(serial);
		if (device == null)
			return props;
		// In each pair, the first entry is the result key and the second the lockdown key
		// requested.
		String[][] keys = { { "DEVICE_TYPE", "ProductType" }, { "PRODUCT_VERSION", "ProductVersion" }, { "DEVICE_NAME", "DeviceName" } };
		// One socket carries all three requests in turn; try-with-resources closes it on success
		// or failure.
		try (java.net.Socket socket = device.openBridgeSocket(com.torlelin.device.ios.usbmux.Port.LOCKDOWN)) {
			java.io.DataOutputStream out = new java.io.DataOutputStream(socket.getOutputStream());
			java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
			for (String[] key : keys) {
				com.dd.plist.NSDictionary request = new com.dd.plist.NSDictionary();
				request.put("Label", "imagestudio");
				request.put("Request", "GetValue");
				request.put("Key", key[1]);
				byte[] body = request.toXMLPropertyList().getBytes(java.nio.charset.StandardCharsets.UTF_8);
				// Each request is framed as a 4-byte big-endian length followed by the XML plist;
				// a 250-byte body is preceded by 00 00 00 FA.
				out.writeInt(body.length);
				out.write(body);
				out.flush();
				// The reply uses the same framing; readFully waits for the whole body or throws
				// EOFException if the stream ends first.
				byte[] reply = new byte[in.readInt()];
				in.readFully(reply);
				// A reply without a Value entry leaves that property out; a reply that isn't a
				// dictionary throws ClassCastException.
				com.dd.plist.NSObject value = ((com.dd.plist.NSDictionary) com.dd.plist.PropertyListParser.parse(reply)).get("Value");
				if (value != null)
					props.put(key[0], value.toString());
			}
		} catch (Exception e) {
			// Any failure ends the loop but keeps what was already read: if ProductVersion fails,
			// DEVICE_TYPE is still returned.
			_log.warn("Could not read the properties of iOS device " + serial, e);
		}
		return props;
	}
	
	/**
	 * Returns true once the agent accepts the request and false on other failures, except that an
	 * exception whose message is exactly "User interaction is needed" becomes an InternalException
	 * asking the user to open the bridge app.
	 */
	public static boolean launchApplication(DeviceInfo device,String app) {
		IosDevicesService client = null;		
		try {			
			String remoteAgentHost = device.getRemoteAgent();
			// The agent address must be host:port: agent:8889 gives host agent and port 8889,
			// while a value without a colon throws ArrayIndexOutOfBoundsException, caught below.
			String[] addrComps = remoteAgentHost.split(":");
			int port = Integer.parseInt(addrComps[1]);			
			client = AgentManagementClientFactory.createIosService(addrComps[0], port, 120 * 1000,device.isAgentSecured());			
			client.startApplication(device.getSerialNumber(), app);
			_log.info("Started application " + app + " on " + device);			
			return true;		
		} catch (Exception ex) {
			if (ex.getMessage() != null  && ex.getMessage().equals("User interaction is needed"))
				throw new InternalException(null, "Please Launch iOS Bridge Application On The Device. This Is Only Required Upon First Connection.", InternalException.INTERNAL_ERROR);
			_log.warn("Failure. Could not launch application " + app + " on " + device , ex);
			return false;
		} finally {
			// Runs even when the InternalException is thrown, so a created client is closed on
			// every path.
			if (client != null) {
				AgentManagementClientFactory.closeClient(client);
			}			
		}
				
	}	
	
	/**
	 * Same address parsing and client handling as launchApplication, but every failure is only
	 * logged, so callers get no sign of success.
	 */
	public static void runMayfly(DeviceInfo device) {
		IosDevicesService client = null;		
		try {			
			String remoteAgentHost = device.getRemoteAgent();
			String[] addrComps = remoteAgentHost.split(":");
			int port = Integer.parseInt(addrComps[1]);			
			client = AgentManagementClientFactory.createIosService(addrComps[0], port, 120 * 1000,device.isAgentSecured());			
			client.mayfly(device.getSerialNumber());		
		} catch (Exception ex) {
			_log.error("could not run mayfly on " + device.getRemoteAgent(), ex);
		} finally {
			if (client != null) {
				AgentManagementClientFactory.closeClient(client);
			}			
		}				
	}
	
	

	/**
	 * Sends msg as a UTF-8 JSON body and copies the whole response into memory one byte at a time;
	 * any failure, including a response with no entity, is logged and rethrown as
	 * RuntimeException.
	 */
	public static ByteArrayOutputStream postJsonAndReadResponse(String msg, String url,HttpExecutor httpClient) {
		HttpPost post = new HttpPost(url);
		post.setHeader("Content-type", "application/json");
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			post.setEntity(new StringEntity(msg, "UTF-8"));
			InputStream responseStream = httpClient.execute(post).getEntity().getContent();
			int read;
			while ((read = responseStream.read()) != -1) {
				outputStream.write(read);
			}
			return outputStream;
		} catch (Exception ex) {
			_log.warn("Could not access " + url, ex);
			throw new RuntimeException(ex);
		}
		
	}

	/**
	 * Tries loading the device's profiles first; only if that throws does it fall back to the
	 * first cloud server. When that server is not connected or has no signing data, the method
	 * returns quietly, while a failed import throws RuntimeException.
	 */
	public static void ensureProvisioningProfile(String serialNumber) {		
		Device session = DeviceManager.getInstance().getDeviceBySerial(serialNumber);
		try {
			DeviceOpenProgress.reportStep(session, "\t3.4.1 Provision Profile Exists on the device");			
			ProvisioningProfiles.getInstance().loadProfiles(serialNumber, true, null, false, false);
			_log.info("existing profiles was found for: " + serialNumber);
			DeviceOpenProgress.reportStatus(session, "\t3.4.1 Provision Profile Exists on the device", "Success");
		} catch (Exception ex) {
			DeviceOpenProgress.reportStatus(session, "\t3.4.1 Provision Profile Exists on the device","Failure", ex);						
			_log.info("No profile was found for: " + serialNumber + ", will try to get it from the cloud");
			CloudServerManager serverManager = CloudServerManager.getInstance();
			ConnectionState2 status = serverManager.getServerStatus(serverManager.getFirstServerName());
			if (status == ConnectionState2.Connected) {
				byte[] data = serverManager.getSigningDataFor(serialNumber);
				 // there is data
				 if (data != null) {
					File dataDir = null;
					try {
						
						DeviceOpenProgress.reportStep(session, "\t3.4.2 Provision Profile Exists on the server");
						File tmpFile = TempFileManager.getInstance().createTempFile();
						FileUtils.writeByteArrayToFile(tmpFile, data);
						// The temp file holds the server's archive; sign runs before the P12 file,
						// mobileprovision file and password are read from the signer.
						ProvisioningSigner archive = new ProvisioningSigner(tmpFile);
						archive.sign();
						// The P12's parent directory is recorded so finally can remove the
						// extracted files.
						dataDir = archive.getP12File().getParentFile();
						// The downloaded archive is no longer needed once sign has extracted it.
						tmpFile.delete();
						// On any platform other than macOS the archive goes into
						// ProvisioningProfiles; on macOS ProfileImporter imports it.
						if(Platform2.isNotOsx()) {
							ProvisioningProfiles.getInstance().importSigningArchive(archive.getP12File(), archive.getMobileProvisionFile(), archive.getPassword());
						} else {
							ProfileImporter.importArchive(archive.getP12File(), archive.getMobileProvisionFile(), archive.getPassword());
						}
						DeviceOpenProgress.reportStatus(session, "\t3.4.2 Provision Profile Exists on the server", "Success");
					} catch (Exception innerEx) {
						DeviceOpenProgress.reportStatus(session, "\t3.4.2 Provision Profile Exists on the server", "Failure", innerEx);
						_log.warn("Could not import signing data from cloud", innerEx);
						throw new RuntimeException(innerEx);							
					} finally {
						// Runs on both success and failure; dataDir stays null if sign failed, and
						// then nothing is deleted.
						if(dataDir != null) {
							try {
								FileUtils.deleteDirectory(dataDir);
							} catch(IOException e) {
								// ignore
							}
						}
					}
				 }
			 }
		}
	}
	
	/**
	 * Lists every profile whose expiration falls before ten days from now, including ones already
	 * expired, and shows them in a toast; when none qualify nothing is shown, and errors are only
	 * logged.
	 */
	public static void notifyExpiringProfiles() {
		try {
			List<String> expiredProfiles = new ArrayList<String>();
			ProvisioningProfiles profiles = ProvisioningProfiles.getInstance();		
			Calendar needToExpireDate = Calendar.getInstance();
			// The cutoff is now plus ten days, so a profile ending in 9 days is listed and one
			// ending in 11 days is not.
			needToExpireDate.add(Calendar.DAY_OF_MONTH, 10);
		
			for (int i = 0; i < profiles.getProfileCount(); i++) {
				ProvisioningProfile pp = profiles.getProfile(i);
				if (pp.getExpirationDate().before(needToExpireDate.getTime())) {
					expiredProfiles.add(pp.getName());
				}
			}
			
			if (expiredProfiles.isEmpty()) {
				return;
			}
			
			StringBuilder message = new StringBuilder();
			message.append("The following profile(s) have expired or about to expire soon");
			message.append("<ul>");
			for (String profileName : expiredProfiles) {			
				message.append("<li>").append(profileName).append("</li>");
			}
			message.append("</ul>");
			message.append("Please provide an alternative Provisining Profile.");
			message.append("<br/>");	
			
			String msg = message.toString();
			// The toast is built and shown on the Swing event thread; msg is an effectively final
			// local, so the lambda can capture it.
			SwingUtilities.invokeLater(() -> {
				Toast.create(msg, ToastLength.LENGTH_DEVICE_RESERVATION_WILL_END_SOON).display();
			});
			
		} catch (Exception ex) {
			_log.warn("Failed to notify about profile expirations", ex);
		}
	}
}
