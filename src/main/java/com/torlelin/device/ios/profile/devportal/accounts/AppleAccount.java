/*
 * Holds one Apple account's state on disk and its signing certificate. Everything lives under
 * accountsDir/appleId/teamId: the .p12 archive is keys/<teamId>.p12, and profiles and default
 * files go under profs and def. Each directory is created on first access. AppleAccountManager
 * creates accounts through the two store methods, reloads them with load and deletes them with
 * remove. The .p12 password is either set once or derived lazily from the team id and then cached.
 * hasValidCertificate opens the archive with that password through ProcessP12File and caches the
 * earliest expiry for getExpiration.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import utils.Pair;

import xign.client.entity.team.ADPTeam;

public class AppleAccount {

    private static Logger _log = Logger.getLogger(AppleAccount.class);

    private final AccountKey key;
    /**
     * Null until it is set once by setP12Password or filled by the first getP12Password call;
     * after that it is fixed for this object.
     */
    private String p12Pwd;
    /**
     * Earliest notAfter seen in the archive. Once it is non-null, hasValidCertificate only
     * compares it with the current time and never rereads the file.
     */
    private Date expiration;
    // Data from client.
    private ADPTeam team;

    public AppleAccount(AccountKey key) {
        this.key = key;
    }

    public String getTeamId() {
        return key.getTeamId();
    }

    public String getAppleId() {
        return key.getAppleId();
    }

    protected void storeCertificate(PrivateKey privateKey, Certificate certificate)
        throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // Generate password for protecting cert:
        getTeamDir();
        // Uses a password already set on this object if there is one, otherwise the team-derived
        // one; hasValidCertificate must later open the file with this same value.
        String p12Password = getP12Password();
        writeP12(key.toString(), getP12File(), privateKey, certificate, p12Password);
        // Checks the written file with CliUtils.checkNotEmpty and names the account in the failure
        // message.
        CliUtils.checkNotEmpty(getP12File(), "Failed to store p12file for: " + toString());
    }
    /**
     * Writes the archive with the caller's password but leaves p12Pwd unset, so getP12Password
     * still derives the team password unless setP12Password is given this value.
     */
    protected void storeCertificateWithPassword(PrivateKey privateKey, Certificate certificate, String password)
        throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // Called for its side effect of creating the team directory; getP12File would also create
        // it through getKeysDir.
        getTeamDir();
        writeP12(key.toString(), getP12File(), privateKey, certificate, password);
        CliUtils.checkNotEmpty(getP12File(), "Failed to store p12file for: " + toString());
    }

    /**
     * Deletes the whole team directory, including keys, profiles and default files. An IOException
     * is only logged, so AppleAccountManager still drops the account from memory.
     */
    protected void remove() {
        try {
            FileUtils.forceDelete(getTeamDir());
        } catch (IOException e) {
            _log.error(e);
        }
    }

    public File getTeamDir() {
        // For example, Apple ID A and team T resolve to apple-accounts/A/T.
        File appleDir = new File(AppleAccountManager.getAccountsDir(), key.getAppleId());
        File teamDir = new File(appleDir, key.getTeamId());

        if (!teamDir.exists()) {
            teamDir.mkdirs();
            _log.info("Created team dir at: " + teamDir);
        }

        return teamDir;
    }

    public File getKeysDir() {
        File dir = new File(getTeamDir(), "keys");

        if (!dir.exists()) {
            dir.mkdirs();
            _log.info("Created cert dir for team:" + key.toString() + " at: " + dir);
        }
        return dir;
    }

    /**
     * Same create-on-demand pattern as getKeysDir, under profs.
     */
    public File getProfilesDir() {
        File dir = new File(getTeamDir(), "profs");

        if (!dir.exists()) {
            dir.mkdirs();
            _log.info("Created cert dir for team:" + key.toString() + " at: " + dir);
        }
        return dir;
    }

    public File getDefaultDir() {
        File dir = new File(getTeamDir(), "def");

        if (!dir.exists()) {
            dir.mkdirs();
            _log.info("Created cert dir for team:" + key.toString() + " at: " + dir);
        }
        return dir;
    }

    /**
     * SneakyThrows lets an IOException from the copy escape unchecked. A file with the same name
     * is overwritten, and name is used as given, as a child path of profs.
     */
    @SneakyThrows
    public File writeProfile(byte[] bytes, String name) {
        File profFile = new File(getProfilesDir(), name);
        FileUtils.copyInputStreamToFile(new ByteArrayInputStream(bytes), profFile);
        return profFile;
    }

    public File getP12File() {
        // Calling this also creates the team and keys directories.
        return new File(getKeysDir(), key.getTeamId() + ".p12");
    }

    protected void load() {
        // Only checks the .p12 path; the password and certificates are not read until
        // hasValidCertificate runs.
        CliUtils.checkNotEmpty(getP12File(), "Failed to load p12file for: " + toString());
    }

    @Override
    public String toString() {
        return key.toString();
    }

    /**
     * Called only by getP12Password, whose cache stops it from running again once it has returned
     * a value.
     */
    private String generateP12Password() {
        // Derive the password by encrypting the team id:
        String encryptedAppleId = CliUtils.encrypt(getTeamId());
        CliUtils.checkNotEmpty(encryptedAppleId, "Failed to load password for p12 file for: " + toString());
        return encryptedAppleId;
    }

    public String getP12Password() {
        // Filling the cache here makes any later setP12Password call throw, because the field is
        // no longer null.
        if (p12Pwd == null) {
            p12Pwd = generateP12Password();
        }
        return p12Pwd;
    }

    public void setP12Password(String p12PwdNew) {
        // One-shot: this succeeds only while no password is cached, including one derived by
        // getP12Password; a second call throws a RuntimeException.
        if (p12Pwd==null){
            p12Pwd = p12PwdNew;
            return;
        } throw new RuntimeException("Password already Sated");
    }

    /**
     * Builds a fresh PKCS12 store with a single entry under alias. The same password protects both
     * the entry and the file. FileOutputStream truncates the target, so any earlier archive at
     * that path is replaced, not merged.
     */
    protected static void writeP12(String alias, File p12FilePath, PrivateKey privateKey, Certificate certificate, String p12FilePassword)
        throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // Store the key and certificate to a PKCS12 file:
        KeyStore keyStore = KeyStore.getInstance("pkcs12");
        // load(null, null) initialises an empty store; KeyStore rejects setKeyEntry on a store
        // that has not been loaded.
        keyStore.load(null, null);

        if (!p12FilePath.exists()) {
            // This helper is static and can get any path, so it creates the parent itself.
            p12FilePath.getParentFile().mkdirs();
        }
        keyStore.setKeyEntry(alias, privateKey, p12FilePassword.toCharArray(), new Certificate[]{certificate});
        keyStore.store(new FileOutputStream(p12FilePath), p12FilePassword.toCharArray());
    }

    /**
     * With expiration cached, this only compares it with now. Otherwise it reads the archive with
     * getP12Password. checkValidity throws for a certificate that has expired or is not yet valid;
     * that is logged and gives false. Each certificate that passes lowers expiration to its
     * notAfter if that is earlier; for example, T2 followed by an earlier T1 leaves T1. An archive
     * with no pairs gives true and leaves expiration null. ProcessP12File is built outside the
     * try, so its RuntimeException for an unreadable archive propagates.
     */
    public boolean hasValidCertificate() {
        Calendar calendar = Calendar.getInstance();

        if (expiration != null) {
            return expiration.after(calendar.getTime());
        }

        // Process certificate:
        ProcessP12File processP12File = new ProcessP12File(getP12File(), getP12Password());
        List<Pair<X509Certificate, PrivateKey>> pairs = processP12File.getPairs();

        try {
            for (Pair<X509Certificate, PrivateKey> pair : pairs) {
                X509Certificate key = pair.getKey();

                key.checkValidity();

                if (expiration == null) {
                    setExpiration(key.getNotAfter());
                } else if (expiration.after(key.getNotAfter())) {
                    setExpiration(key.getNotAfter());
                }
            }
            return true;
        } catch (Exception e) {
            _log.info(this.toString() + ": has no valid certificate");
        }
        return false;
    }

    public ADPTeam getTeam() {
        return team;
    }

    public void setTeam(ADPTeam team) {
        this.team = team;
    }

    /**
     * May read the .p12 file through hasValidCertificate. It can still return null, for example
     * when the archive has no pairs or its first certificate fails checkValidity.
     */
    public Date getExpiration() {
        if (expiration == null) {
            hasValidCertificate();
        }

        return expiration;
    }

    private void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    /**
     * Same "appleId:teamId" string as toString; AppleAccountManager uses it as the map key.
     */
    public String getKey() {
        return key.getKeyString();
    }
}
