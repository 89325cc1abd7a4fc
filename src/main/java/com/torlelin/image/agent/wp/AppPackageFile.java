/*
 * Locates and names an app package in a directory, picking the .appx or .xap extension from the
 * constructor flag.
 */
package com.torlelin.image.agent.wp;

import java.io.File;

class AppPackageFile {
	public AppPackageFile(String appname, File dir, boolean isAppx) {
		this.appName = appname;
		this.directory = dir;
		this.appx = isAppx;
	}
	public File findAppFile() {
		File appFile = null;
		if (appx) {
			appFile = new File(directory, appName+".appx");
		} else {
			appFile = new File(directory, appName+".xap");
		}
		// Checks for appName.appx or appName.xap with no ".1" part, and returns null when that
		// file does not exist.
		return appFile.exists()?appFile:null;
	}
	
	public String getAppFileName() {
		return appx?buildFileName(".appx"): buildFileName(".xap");
	}
	
	public String getPropertiesFileName() {
		return buildFileName(".properties");
	}
	/**
	 * Produces appName + ".1" + ext; for example "Calc" with ".xap" gives "Calc.1.xap".
	 */
	private String buildFileName(String ext) {
		StringBuilder name = new StringBuilder();
		name.append(appName);
		name.append(".").append("1").append(ext);
		return name.toString();
	}

	private String appName;
	private File directory;
	private boolean appx = false;
}
