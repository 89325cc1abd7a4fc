package com.torlelin.imagestudio.command;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens a web address or a local file in the system's browser.
 */
public class BrowserLauncher {

	public static void openURL(String url) throws IOException {
		File file = new File(url);
		URI uri;
		try {
			// An existing local path is taken as a file before any URI parsing, so plain paths
			// with spaces still open.
			uri = file.exists() ? file.toURI() : new URI(url);
		} catch (URISyntaxException e) {
			throw new IOException("Not an address: " + url, e);
		}
		// A string with no scheme, or a file URI whose file is missing, is refused before the
		// desktop is asked.
		if (uri.getScheme() == null || ("file".equals(uri.getScheme()) && !new File(uri).exists())) {
			throw new FileNotFoundException(url);
		}
		Desktop.getDesktop().browse(uri);
	}
}
