package com.torlelin.device.instrumentation.ios;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * What an iOS application package (.ipa, or an .app folder) says of itself in its Info.plist.
 */
public class IosInstrumentation {

	/** Bundle id and bundle version of the app in the .ipa. */
	public static String[] readIpaInfo(File ipa) {
		NSDictionary info = readInfoPlist(ipa);
		return new String[] { value(info, "CFBundleIdentifier"), value(info, "CFBundleVersion") };
	}

	public static String resolveBundleId(File app) {
		return value(readInfoPlist(app), "CFBundleIdentifier");
	}

	public static String getAppIdentifier(File app) {
		return resolveBundleId(app);
	}

	private static String value(NSDictionary info, String key) {
		NSObject o = info.objectForKey(key);
		return o == null ? null : o.toJavaObject().toString();
	}

	/** The top Info.plist of the app: Payload/X.app/Info.plist in an .ipa, X.app/Info.plist in a folder. */
	static NSDictionary readInfoPlist(File app) {
		try {
			if (app.isDirectory()) {
				return (NSDictionary) PropertyListParser.parse(Files.readAllBytes(new File(app, "Info.plist").toPath()));
			}
			try (ZipFile zip = new ZipFile(app)) {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					if (entry.getName().matches("Payload/[^/]+\\.app/Info\\.plist")) {
						return (NSDictionary) PropertyListParser.parse(zip.getInputStream(entry));
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad Info.plist in " + app + ": " + e.getMessage(), e);
		}
		throw new IllegalArgumentException("No Payload/*.app/Info.plist in " + app);
	}
}
