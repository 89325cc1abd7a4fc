package imagestudio.app.settings;

import com.torlelin.device.DeviceUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts an installed application's language files (the ".lproj" string tables of an .ipa in the
 * applications folder) into a folder.
 */
public class SettingsLoader {
	/**
	 * E.g. "Payload/App.app/en.lproj/Localizable.strings": group 1 "en", group 2
	 * "Localizable.strings". Files nested deeper in an .lproj folder never match.
	 */
	private static final Pattern LPROJ = Pattern.compile("(?:.*/)?([^/]+)\\.lproj/([^/]+\\.strings)$");

	/**
	 * Returns locale -> extracted file, empty when the application has no language files, or null
	 * when no package of the application is in the applications folder. Existing files are kept
	 * unless overwrite.
	 */
	public static Map<String, String> load(String outDir, String bundleId, boolean overwrite) {
		File app = findApplication(bundleId);
		if (app == null) {
			return null;
		}
		Map<String, String> files = new LinkedHashMap<String, String>();
		try (ZipFile zip = new ZipFile(app)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				Matcher m = LPROJ.matcher(entry.getName());
				if (entry.isDirectory() || !m.matches()) {
					continue;
				}
				// Other path parts are dropped, so same-named files of one locale share a target.
				File target = new File(new File(outDir, m.group(1)), m.group(2));
				target.getParentFile().mkdirs();
				if (overwrite || !target.exists()) {
					try (InputStream in = zip.getInputStream(entry)) {
						// Needed when overwriting; otherwise copy fails on an existing file.
						Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				String locale = m.group(1);
				// Later files of a locale are keyed like "en/InfoPlist.strings"; kept, unextracted
				// files are listed too.
				files.put(files.containsKey(locale) ? locale + "/" + m.group(2) : locale, target.getAbsolutePath());
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Failed to extract the language files of " + app + ": " + e.getMessage(), e);
		}
		return files;
	}

	private static File findApplication(String bundleId) {
		File[] apps = DeviceUtils.getApkDirectory().listFiles();
		if (apps == null || bundleId == null) {
			return null;
		}
		for (File f : apps) {
			String name = f.getName();
			// Prefix match: the first listed file starting with bundleId wins, in the folder's
			// listing order.
			if (name.startsWith(bundleId) && (name.endsWith(".ipa") || name.endsWith(".zip"))) {
				return f;
			}
		}
		return null;
	}
}
