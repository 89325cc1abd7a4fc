package com.torlelin.device.instrumentation.ios;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import com.torlelin.device.ios.profile.ProvisioningProfile;
import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.ProgressMonitor2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * What an iOS application package (.ipa, or an .app folder) says of itself in its Info.plist.
 */
public class IosInstrumentation {
	private final File source;
	private ProvisioningProfile profile;
	private File outputFile;
	private final String bundleId;
	private final String appVersion;

	/** An app package to check, sign or instrument; bundle id and version are read from it at once. */
	public IosInstrumentation(File source, File workFolder, ProvisioningProfile profile, File outputFile, ProgressMonitor2 monitor) throws IOException {
		// Checked first, so a missing path reports as FileNotFoundException, not as a plist error.
		if (!source.exists()) {
			throw new FileNotFoundException(source.getAbsolutePath());
		}
		this.source = source;
		this.profile = profile;
		this.outputFile = outputFile;
		// A bad or missing Info.plist throws IllegalArgumentException here; a missing key only
		// leaves that field null.
		String[] info = readIpaInfo(source);
		this.bundleId = info[0];
		// The version is CFBundleVersion, not CFBundleShortVersionString.
		this.appVersion = info[1];
	}

	public String getBundleId() {
		return bundleId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	public void setProvisionProfile(ProvisioningProfile profile) {
		this.profile = profile;
	}

	/** The package must name its bundle: without it nothing can be signed or installed. */
	public void prepare() {
		if (bundleId == null) {
			throw new InternalException(null, "iOS application has no CFBundleIdentifier: " + source, InternalException.USER_INPUT_ERROR);
		}
	}

	/** YES when the app's executable is a Mach-O binary that is not encrypted (an App Store binary can't be instrumented). */
	public InstrumentationCheck checkInstrumentation() throws IOException {
		// A folder app is read in place. An .ipa has its binary copied to a temp file, which the
		// finally deletes.
		File binary = source.isDirectory() ? new File(source, executableName()) : File.createTempFile("macho", ".bin");
		try {
			if (!source.isDirectory()) {
				ZipUtils.extractEntry(source, binary, appEntryPrefix() + executableName());
			}
			MachOReader reader = new MachOReader(binary.getAbsolutePath());
			try {
				// A fat binary counts as encrypted when any slice's header has hasPositiveField. A
				// thin one also counts as encrypted when no Mach-O object could be read.
				boolean encrypted = reader.isFat() ? reader.getFatBinary().getMachObjects().stream().anyMatch(o -> o.getHeader().hasPositiveField)
						: reader.getMachObject() == null || reader.getMachObject().getHeader().hasPositiveField;
				return encrypted ? InstrumentationCheck.NO : InstrumentationCheck.YES;
			} finally {
				reader.close();
			}
		} finally {
			if (!source.isDirectory()) {
				binary.delete();
			}
		}
	}

	/** Writes the output .ipa: the package signed again with the chosen profile (ProvisioningProfile.resign). */
	public void sign() throws IOException {
		if (profile == null || outputFile == null) {
			throw new InternalException(null, "iOS application - no provisioning profile or output file to sign " + source, InternalException.OPERATION_FAILURE);
		}
		File signed = profile.resign(source, bundleId, true);
		// Replaces an existing output file.
		Files.move(signed.toPath(), outputFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** Instrumenting injects the device agent's library, which this program does not hold: it fails as such. */
	public void instrument() {
		throw new InternalException(null, "iOS instrumentation library is not available on this machine; " + source + " was not instrumented", InternalException.OPERATION_FAILURE);
	}

	private String appEntryPrefix() throws IOException {
		try (ZipFile zip = new ZipFile(source)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				String name = e.nextElement().getName();
				if (name.matches("Payload/[^/]+\\.app/Info\\.plist")) {
					// Keeps the trailing slash: Payload/Foo.app/Info.plist gives Payload/Foo.app/.
					return name.substring(0, name.length() - "Info.plist".length());
				}
			}
		}
		throw new IOException("No Payload/*.app in " + source);
	}

	private String executableName() {
		// Reads the Info.plist again on each call.
		return value(readInfoPlist(source), "CFBundleExecutable");
	}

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
		// A missing key gives null; non-string values come back in their toString form.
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
					// [^/]+ allows one folder level, so Info.plist files inside the app's
					// subfolders never match. The first top-level one wins.
					if (entry.getName().matches("Payload/[^/]+\\.app/Info\\.plist")) {
						return (NSDictionary) PropertyListParser.parse(zip.getInputStream(entry));
					}
				}
			}
		} catch (Exception e) {
			// Any read or parse failure becomes IllegalArgumentException, including a plist whose
			// root isn't a dictionary.
			throw new IllegalArgumentException("Bad Info.plist in " + app + ": " + e.getMessage(), e);
		}
		// Reached for an archive with no matching entry.
		throw new IllegalArgumentException("No Payload/*.app/Info.plist in " + app);
	}
}
