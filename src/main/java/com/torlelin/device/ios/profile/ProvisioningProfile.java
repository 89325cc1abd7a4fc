package com.torlelin.device.ios.profile;

import com.dd.plist.NSArray;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One .mobileprovision file: its plist is read from the file (plain, or inside the signed envelope
 * where it stands uncompressed).
 */
public class ProvisioningProfile {
	private final File file;
	private final String uuid;
	private final String name;
	private final String teamId;
	private final String appIdentifier;
	private final Date expirationDate;
	private final List<String> devices = new ArrayList<>();

	public ProvisioningProfile(File file) throws IOException {
		this.file = file;
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		int start = text.indexOf("<?xml");
		int end = text.indexOf("</plist>");
		if (start < 0 || end < start) {
			throw new IOException("Not a provisioning profile: " + file);
		}
		NSDictionary plist;
		try {
			plist = (NSDictionary) PropertyListParser.parse(text.substring(start, end + 8).getBytes(StandardCharsets.ISO_8859_1));
		} catch (Exception e) {
			throw new IOException("Bad provisioning profile " + file + ": " + e.getMessage(), e);
		}
		uuid = string(plist.objectForKey("UUID"));
		NSObject teams = plist.objectForKey("TeamIdentifier");
		teamId = teams instanceof NSArray && ((NSArray) teams).count() > 0 ? string(((NSArray) teams).objectAtIndex(0)) : null;
		NSObject entitlements = plist.objectForKey("Entitlements");
		appIdentifier = entitlements instanceof NSDictionary ? string(((NSDictionary) entitlements).objectForKey("application-identifier")) : null;
		String n = string(plist.objectForKey("Name"));
		name = n != null ? n : uuid;
		NSObject expiry = plist.objectForKey("ExpirationDate");
		expirationDate = expiry instanceof NSDate ? ((NSDate) expiry).getDate() : null;
		NSObject provisioned = plist.objectForKey("ProvisionedDevices");
		if (provisioned instanceof NSArray) {
			for (NSObject d : ((NSArray) provisioned).getArray()) {
				devices.add(string(d));
			}
		}
	}

	private static String string(NSObject o) {
		return o == null ? null : o.toJavaObject().toString();
	}

	public File getFile() {
		return file;
	}

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public String getTeamId() {
		return teamId;
	}

	/** The app ID without the team prefix, such as "*" or "com.example.*". */
	public String getBundlePattern() {
		if (appIdentifier == null) {
			return null;
		}
		int dot = appIdentifier.indexOf('.');
		return dot < 0 ? appIdentifier : appIdentifier.substring(dot + 1);
	}

	/** A profile without an expiration date never expires. */
	public Date getExpirationDate() {
		return expirationDate == null ? new Date(Long.MAX_VALUE) : expirationDate;
	}

	public boolean isExpired() {
		return getExpirationDate().before(new Date());
	}

	public List<String> getDevices() {
		return devices;
	}

	public boolean hasDevice(String udid) {
		return devices.stream().anyMatch(d -> d.equalsIgnoreCase(udid));
	}

	public boolean isWildcard() {
		return "*".equals(getBundlePattern());
	}

	/** The app ID covers the bundle id exactly or by its "prefix.*" form. */
	public boolean matchesBundle(String bundleId) {
		String pattern = getBundlePattern();
		if (pattern == null || bundleId == null) {
			return false;
		}
		if (pattern.endsWith("*")) {
			return bundleId.startsWith(pattern.substring(0, pattern.length() - 1));
		}
		return pattern.equals(bundleId);
	}

	@Override
	public String toString() {
		return name + " (" + uuid + ")";
	}
}
