/*
 * Read access to a certificate source's file, name and raw bytes.
 */
package com.torlelin.device.ios.profile.devportal.api;

import java.io.File;

public interface CertSource {
    File getFile();

    String getName();

    byte[] getBytes();
}
