/*
 * Static license helpers shared across the program. It holds one LicenseProvider for the process:
 * once a non-null provider is stored, later calls to setCurrentLicense are ignored.
 * isHaspInstalled needs two things to succeed: the HASP library file must be on disk, and a local
 * server must answer HTTP 200 on port 1947. backupLicenseFile copies a license file to the first
 * numbered backup name not yet taken. getInstance only forwards to LicenseManager2.
 */
package com.torlelin.licenseutil;

import com.torlelin.imagestudio.model.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;

/**
 * Holds the current license provider and offers HASP and license file helpers.
 */
public class LicenseManager3 {
  private static final Logger log = Logger.getLogger(LicenseManager3.class);

  public static String lineSeparator = System.getProperty("line.separator");
  /**
   * Null until the first setCurrentLicense call with a non-null argument.
   */
  private static LicenseProvider currentLicense = null;

  /**
   * Delegates to LicenseManager2; this class keeps no manager instance of its own.
   */
  static public LicenseManager2 getInstance() {
    return LicenseManager2.getInstance();
  }

  static public LicenseProvider getCurrentLicense() {
	  return currentLicense;
  }

  /**
   * The null check makes the first stored provider permanent. A call with null while nothing is
   * stored leaves the field null, so a later call can still set it.
   */
  static public void setCurrentLicense(LicenseProvider license) {
    if (currentLicense != null) {
      return;
    }
    currentLicense = license;
  }

 
  /**
   * Builds the 64-bit and 32-bit Common Files paths from the environment. If a variable is unset,
   * the path starts with "null" and cannot exist, so the fixed C: path for that slot is tried
   * instead. Finding either library sets ok.
   */
  static public boolean isHaspInstalled() {
    String programW6432 = System.getenv("PROGRAMW6432");
    String programFiles = System.getenv("PROGRAMFILES");
    File hasp41 = new File(programW6432 + "\\Common Files\\Aladdin Shared\\HASP\\haspvlib_105633.dll");
    File hasp32 = new File(programFiles + "\\Common Files\\Aladdin Shared\\HASP\\haspvlib_105633.dll");
    boolean ok = false;
    if (hasp41.exists()) {
      log.debug("found " + hasp41);      
      ok = true; 
    } else {
      hasp41 = new File("C:\\Program Files (x86)\\Common Files\\Aladdin Shared\\HASP\\haspvlib_105633.dll");
      if (hasp41.exists()) {
        log.debug("found " + hasp41);      
        ok = true; 
      }
    }
    if (hasp32.exists()) {
      log.debug("found " + hasp32);
      ok = true;
    } else {
      hasp32 = new File("C:\\Program Files\\Common Files\\Aladdin Shared\\HASP\\haspvlib_105633.dll");
      if (hasp32.exists()) {
        log.debug("found " + hasp32);      
        ok = true; 
      }
    }
    // A library on disk is not enough. If the local server check fails, the method still logs "not
    // found" and returns false.
    if (ok) {
      if (isHaspServerRunning()) {
        return true;
      }
    }    
    log.debug("HASP RTE was not found.");
    return false;
  }

  /**
   * A non-200 reply is logged with its reason phrase. An IOException, such as a refused connection
   * when nothing listens on 1947, is logged as an error. Both cases return false.
   */
  private static boolean isHaspServerRunning() {
    boolean ok = false; 
    try {
      HttpClient client = HttpClientBuilder.create().build();
      HttpResponse r = client.execute(new HttpGet("http://localhost:1947"));
      if (r != null && r.getStatusLine().getStatusCode() == 200) {
        ok = true;
      } else {
        String msg =  null;
        if (r != null) {
          msg = r.getStatusLine().getReasonPhrase();
        }
        log.warn("Result for http://localhost:1947 is " + msg);
      }
    } catch (IOException e) {
      log.error("Could not access http://localhost:1947", e);
    }
    return ok;
  }

  /**
   * Probes license.back.0.lic, license.back.1.lic and so on in the license file's folder and takes
   * the first name that does not exist. For example, with .0 and .1 present, it copies to
   * license.back.2.lic. The probing runs even when the source is missing, but then nothing is
   * copied.
   */
  public static void backupLicenseFile(File configLicenseFile) {
    int j = 0;
    File licenseBack = new File(configLicenseFile.getParent(), "license.back." + j + ".lic");
    while (licenseBack.exists()) {
      j++;
      licenseBack = new File(configLicenseFile.getParent(), "license.back." + j + ".lic");    
    }
    if (configLicenseFile.exists()) {
      FileUtils.copyFile(configLicenseFile, licenseBack);
    }     
  }
   
}
