/*
 * TLS hostname check that accepts a host only if its name occurs anywhere inside filePath as a
 * substring, and then leaves the final decision to Apache's DefaultHostnameVerifier.
 */
package com.torlelin.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

final class FilePathHostVerifier implements HostnameVerifier {

    final String filePath;

    FilePathHostVerifier(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (filePath.contains(hostname))
            return new DefaultHostnameVerifier().verify(hostname, session);
        return false;
    }
}
