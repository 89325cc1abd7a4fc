/*
 * Package-private CertSource that holds a file, its name and its raw bytes as given, plus the
 * DevPortalManager it came from, which the interface does not expose. The getters return the
 * stored references, so callers share the byte array.
 */
package com.torlelin.device.ios.profile.devportal;

import com.torlelin.device.ios.profile.devportal.api.CertSource;

import java.io.File;

class CertSourceImpl implements CertSource {
    final File file;
    final String name;
    final byte[] bytes;
    final DevPortalManager account;

    CertSourceImpl(DevPortalManager account, File file, String name, byte[] bytes) {
        this.account = account;
        this.file = file;
        this.name = name;
        this.bytes = bytes;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }
}
