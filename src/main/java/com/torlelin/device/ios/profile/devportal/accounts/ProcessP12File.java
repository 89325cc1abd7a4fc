/*
 * Opens a PKCS12 archive and collects each alias that holds both an X.509 certificate and a
 * private key as a pair. Parsing runs eagerly in the constructor, so an object exists only after a
 * successful read, and getPairs hands out the result. AppleAccount.hasValidCertificate uses it
 * with the account's .p12 password.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import utils.Pair;

public class ProcessP12File {

    private static Logger _log = Logger.getLogger(ProcessP12File.class);
    private final File file;
    private String pwd;
    /**
     * Filled once by process. getPairs returns this list itself, so changes made by callers show
     * up in this object.
     */
    private List<Pair<X509Certificate, PrivateKey>> pairs = new ArrayList<>();

    public static void main(String[] args) {

        File file = new File("/Users/sample/certs/1111.p12");
        ProcessP12File processP12File = new ProcessP12File(file, "<p12-password>");
        List<Pair<X509Certificate, PrivateKey>> pairs = processP12File.getPairs();

    }
    /**
     * The checks run before any file access.
     */
    public ProcessP12File(File file, String pwd) {
        CliUtils.checkNotEmpty(file, "p12file");
        CliUtils.checkNotEmpty(pwd, "password");
        this.file = file;
        this.pwd = pwd;
        process();
    }

    private void process() {
        FileInputStream fis = null;
        try {

            KeyStore ks = KeyStore.getInstance("PKCS12");
            fis = new FileInputStream(file);
            // The same password unlocks the store here and each key entry below, matching
            // writeP12, which uses one password for both.
            ks.load(fis, pwd.toCharArray());

            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Aliases with no certificate, a non-X.509 certificate or no key are skipped, so
                // the list can end up empty with no error.
                if (null != alias) {
                    Certificate certificate = ks.getCertificate(alias);
                    PrivateKey key = (PrivateKey) ks.getKey(alias, pwd.toCharArray());
                    if (certificate != null && certificate instanceof X509Certificate) {

                        if (key != null) {
                            _log.info("processed cert and private key for: " + alias);
                            pairs.add(new Pair<>((X509Certificate) certificate, key));

                        }
                    }
                }
            }

        } catch (Exception e) {
            // A wrong password and a missing or corrupt file all surface as this one
            // RuntimeException, with the cause attached.
            throw new RuntimeException("Could not parse key file", e);
        } finally {
            // Closes in every case; closeQuietly accepts the null left when the stream could not
            // be opened.
            IOUtils.closeQuietly(fis);
        }
    }

    public List<Pair<X509Certificate, PrivateKey>> getPairs() {
        return pairs;
    }
}
