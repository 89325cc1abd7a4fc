package com.torlelin.device.ios.profile;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDate;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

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
	private final List<String> certificateHashes = new ArrayList<>();

	public ProvisioningProfile(File file) throws IOException {
		this.file = file;
		// ISO-8859-1 maps each byte to one char, so the binary envelope survives and string
		// indexes equal byte offsets.
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		int start = text.indexOf("<?xml");
		int end = text.indexOf("</plist>");
		// end < start also rejects a closing tag found before the XML start.
		if (start < 0 || end < start) {
			throw new IOException("Not a provisioning profile: " + file);
		}
		NSDictionary plist;
		try {
			// end + 8 takes in the closing tag itself, as "</plist>" is 8 characters.
			plist = (NSDictionary) PropertyListParser.parse(text.substring(start, end + 8).getBytes(StandardCharsets.ISO_8859_1));
		} catch (Exception e) {
			throw new IOException("Bad provisioning profile " + file + ": " + e.getMessage(), e);
		}
		uuid = string(plist.objectForKey("UUID"));
		NSObject teams = plist.objectForKey("TeamIdentifier");
		// Only the first team identifier is kept; none gives null.
		teamId = teams instanceof NSArray && ((NSArray) teams).count() > 0 ? string(((NSArray) teams).objectAtIndex(0)) : null;
		NSObject entitlements = plist.objectForKey("Entitlements");
		appIdentifier = entitlements instanceof NSDictionary ? string(((NSDictionary) entitlements).objectForKey("application-identifier")) : null;
		String n = string(plist.objectForKey("Name"));
		// Without a name the UUID stands in.
		name = n != null ? n : uuid;
		NSObject expiry = plist.objectForKey("ExpirationDate");
		expirationDate = expiry instanceof NSDate ? ((NSDate) expiry).getDate() : null;
		NSObject provisioned = plist.objectForKey("ProvisionedDevices");
		if (provisioned instanceof NSArray) {
			for (NSObject d : ((NSArray) provisioned).getArray()) {
				devices.add(string(d));
			}
		}
		NSObject certs = plist.objectForKey("DeveloperCertificates");
		if (certs instanceof NSArray) {
			for (NSObject c : ((NSArray) certs).getArray()) {
				if (c instanceof NSData) {
					// Kept as upper-case SHA-1 hex, the form codesign -s accepts as an identity.
					certificateHashes.add(sha1(((NSData) c).bytes()));
				}
			}
		}
	}

	private static String string(NSObject o) {
		return o == null ? null : o.toJavaObject().toString();
	}

	private static String sha1(byte[] data) throws IOException {
		try {
			StringBuilder s = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				// Each byte gives two upper-case hex digits, negative ones too: -1 becomes "FF".
				s.append(String.format("%02X", b));
			}
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	public File getFile() {
		return file;
	}

	/** The folder beside the profile file where apps signed with it are kept. */
	public File getFolder() {
		return new File(file.getParentFile(), uuid);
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
		// Drops everything up to the first dot: "ABCDE12345.com.example.*" gives "com.example.*";
		// text without a dot is kept whole.
		return dot < 0 ? appIdentifier : appIdentifier.substring(dot + 1);
	}

	/** A profile without an expiration date never expires. */
	public Date getExpirationDate() {
		// Long.MAX_VALUE is the latest possible Date, so isExpired is then always false.
		return expirationDate == null ? new Date(Long.MAX_VALUE) : expirationDate;
	}

	public boolean isExpired() {
		return getExpirationDate().before(new Date());
	}

	public List<String> getDevices() {
		return devices;
	}

	public boolean hasDevice(String udid) {
		// Serial numbers are compared ignoring case.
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
			// The "*" is dropped and the rest must be a prefix: "com.example.*" covers
			// "com.example.app", and "*" covers every id.
			return bundleId.startsWith(pattern.substring(0, pattern.length() - 1));
		}
		return pattern.equals(bundleId);
	}

	/**
	 * A copy of the ipa, in this profile's folder as name.ipa, whose app embeds this profile; on macOS
	 * the app is then signed again with the team's identity (codesign). With replace an older copy
	 * is overwritten, otherwise it is reused.
	 */
	public File resign(File ipa, String name, boolean replace) {
		try {
			return resignTo(new File(getFolder(), name + ".ipa"), ipa, replace);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("Could not sign " + ipa + " with " + this + ": " + e.getMessage(), e);
		}
	}

	private File resignTo(File target, File ipa, boolean replace) throws IOException, InterruptedException {
		// An existing copy is reused without checking what it contains.
		if (target.exists() && !replace) {
			return target;
		}
		getFolder().mkdirs();
		File work = Files.createTempDirectory("resign").toFile();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(ipa))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				File f = new File(work, e.getName());
				// Entries that resolve outside the work folder, such as "../x", are refused.
				if (!f.toPath().normalize().startsWith(work.toPath())) {
					throw new IOException("Bad entry " + e.getName() + " in " + ipa);
				}
				if (e.isDirectory()) {
					f.mkdirs();
				} else {
					f.getParentFile().mkdirs();
					Files.copy(in, f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// Only the first .app under Payload is used; with several, which comes first is up to the
		// file system.
		File[] apps = new File(work, "Payload").listFiles((d, n) -> n.endsWith(".app"));
		if (apps == null || apps.length == 0) {
			throw new IOException("No application in " + ipa);
		}
		// The profile is embedded before codesign runs, so the new signature covers it.
		Files.copy(file.toPath(), new File(apps[0], "embedded.mobileprovision").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		if (com.torlelin.utils.Platform2.isOsx()) {
			// Reported when the profile holds no certificate, as the loop then never runs.
			String out = "no developer certificate in profile";
			boolean signed = false;
			// Certificates are tried in turn; the first one codesign accepts wins, and the last
			// output explains a failure.
			for (String hash : certificateHashes) {
				Process p = new ProcessBuilder("codesign", "-f", "-s", hash, apps[0].getAbsolutePath())
						.redirectErrorStream(true).start();
				out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
				if (p.waitFor() == 0) {
					signed = true;
					break;
				}
			}
			if (!signed) {
				throw new IOException("codesign failed: " + out);
			}
		}
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
			// Only files are listed, so empty folders are not carried into the new archive.
			for (File f : org.apache.commons.io.FileUtils.listFiles(work, null, true)) {
				// Entry names use '/' whatever the platform separator is.
				out.putNextEntry(new ZipEntry(work.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/')));
				Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		}
		org.apache.commons.io.FileUtils.deleteQuietly(work);
		return target;
	}

	@Override
	public String toString() {
		return name + " (" + uuid + ")";
	}
}
