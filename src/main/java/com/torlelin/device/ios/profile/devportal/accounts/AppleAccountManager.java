/*
 * Keeps a registry of Apple accounts in a static ConcurrentHashMap keyed by "appleId:teamId",
 * shared by every instance. The registry mirrors the apple-accounts directory under the product
 * configuration. load rebuilds the map by scanning that directory. The add methods write the .p12
 * archive before registering an account, and removeAccount deletes both the directory and the map
 * entry. The synchronized instance methods lock the manager object, getStatus locks a static
 * object, and getAccountStatus reads without a lock, relying on the concurrent map.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.device.ios.profile.devportal.AccountNotAddedException;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.settings.ProductSettings;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class AppleAccountManager {

    private static Logger _log = Logger.getLogger(AppleAccountManager.class);

    /**
     * Static, so accounts registered through one manager are visible through every manager and
     * through getStatus.
     */
    private static final ConcurrentHashMap<String, AppleAccount> accounts = new ConcurrentHashMap<>();
    /**
     * Used only by getStatus; the synchronized instance methods lock the manager object instead.
     */
    private static Object lock = new Object();

    public static void main(String[] args) {
    }

    public static File getAccountsDir() {
        // Sits inside the directory from ProductSettings.getConfigFile() and is created on the
        // first call; AppleAccount builds every team path below it.
        File f = new File(ProductSettings.getConfigFile(), "apple-accounts");
        if (!f.exists()) {
            f.mkdirs();
            _log.info("Created apple account dir at: " + f);
        }

        return f;
    }

    /**
     * Returns null when no account is registered under the key.
     */
    public static AppleAccount getStatus(String appleId, String teamId) {
        synchronized (lock) {
            return accounts.get(AccountKey.create(appleId, teamId).getKeyString());
        }
    }

    public AppleAccount getAccountStatus(String appleId, String teamId) {
        return accounts.get(AccountKey.create(appleId, teamId).getKeyString());
    }

    /**
     * assertNotExists throws its RuntimeException for an existing key before the try, so that
     * error is not wrapped. Any storage failure is logged and rethrown as
     * AccountNotAddedException, which SneakyThrows lets through without a throws clause. The map
     * gets the entry only after the file is written.
     */
    @SneakyThrows
    public synchronized AppleAccount addAccount(String appleId, String teamId, Certificate certificate, PrivateKey privateKey) {

        assertNotExists(appleId, teamId);
        AppleAccount appleAccount = new AppleAccount(AccountKey.create(appleId, teamId));
        try {

            appleAccount.storeCertificate(privateKey, certificate);
            accounts.put(appleAccount.getKey(), appleAccount);
            _log.info("Account: " + appleAccount + " added.");
            return appleAccount;
        } catch (Exception e) {
            _log.error("Failed to add account: " + appleAccount, e);
            throw new AccountNotAddedException("Failed to add account: " + appleAccount);
        }

    }
    /**
     * Same steps as addAccount, but the archive uses the caller's password. The returned account's
     * p12Pwd stays unset, so the caller must use setP12Password for hasValidCertificate to open
     * the file with it.
     */
    @SneakyThrows
    public synchronized AppleAccount addAccountWithPassword(String appleId, String teamId, Certificate certificate, PrivateKey privateKey, String password) {

        assertNotExists(appleId, teamId);
        AppleAccount appleAccount = new AppleAccount(AccountKey.create(appleId, teamId));
        try {

            appleAccount.storeCertificateWithPassword(privateKey, certificate, password);
            accounts.put(appleAccount.getKey(), appleAccount);
            _log.info("Account: " + appleAccount + " added.");
            return appleAccount;
        } catch (Exception e) {
            _log.error("Failed to add account: " + appleAccount, e);
            throw new AccountNotAddedException("Failed to add account: " + appleAccount);
        }

    }
    /**
     * A duplicate key throws from assertNotExists outside the try and stops the scan in load, so a
     * second load throws on the first account already registered. A failed account load is only
     * logged, and that account is skipped.
     */
    private synchronized void loadAccount(String appleId, String teamId) {

        assertNotExists(appleId, teamId);

        AppleAccount appleAccount = new AppleAccount(AccountKey.create(appleId, teamId));

        try {
            appleAccount.load();
            accounts.put(appleAccount.getKey(), appleAccount);
            _log.info("Loaded account: " + appleAccount);
        } catch (Exception e) {
            _log.warn("Failed to load account: " + appleAccount, e);
        }
    }


    /**
     * Deletes the team directory before dropping the map entry. A key that is not in the map is a
     * no-op, even if a directory for it exists on disk.
     */
    public synchronized void removeAccount(String appleId, String teamId) {

        CliUtils.checkNotEmpty(appleId, "Cannot remove account: AppleId is null");
        CliUtils.checkNotEmpty(teamId, "Cannot remove account: teamId is null");

        AccountKey appleAccountKey = AccountKey.create(appleId, teamId);
        if (accounts.containsKey(appleAccountKey.getKeyString())) {
            AppleAccount appleAccount = accounts.get(appleAccountKey.getKeyString());
            appleAccount.remove();
            accounts.remove(appleAccountKey.getKeyString());
            _log.info("Removed account: " + appleAccount);
        }
    }

    /**
     * Checks only the in-memory map, so an account on disk that load has not registered counts as
     * available.
     */
    public synchronized boolean isAvailable (String appleId, String teamId){
        CliUtils.checkNotEmpty(appleId, "Cannot add account: AppleId");
        CliUtils.checkNotEmpty(teamId, "Cannot add account: teamId");

        AccountKey appleAccountKey = AccountKey.create(appleId, teamId);
        if (accounts.containsKey(appleAccountKey.getKeyString())) {

            return false;
        }else return true;
    }

    /**
     * Called from synchronized methods. isAvailable locks the same manager, which Java monitors
     * let the same thread re-enter.
     */
    private void assertNotExists(String appleId, String teamId) {
        if (!isAvailable(appleId, teamId)) {
            String errorMsg = "The account: " + appleId + ":" + teamId + " already exist";
            _log.error(errorMsg);
            throw new RuntimeException(errorMsg);
        }
    }

    /**
     * Treats each subdirectory of the accounts directory as an Apple ID and each subdirectory
     * inside it as a team ID, and ignores plain files. loadAccount takes the lock per account, not
     * for the whole scan.
     */
    public void load() {

        File[] appleIdDir = getAccountsDir().listFiles(pathname -> pathname.isDirectory());

        for (File appledDir : appleIdDir) {

            File[] teamFiles = appledDir.listFiles(pathname -> pathname.isDirectory());
            for (File teamDir : teamFiles) {
                loadAccount(appledDir.getName(), teamDir.getName());
            }
        }

    }

    /**
     * A copy, so later registry changes do not alter the returned list, although the AppleAccount
     * objects themselves are shared.
     */
    public List<AppleAccount> getAccounts() {
        return new ArrayList<>(accounts.values());
    }

    /** Apple ID passwords are not kept on this machine: null, so the caller asks the user. */
    public String getPassword(AppleAccount account) {
        return null;
    }

    /** Whether the accounts' profiles are trusted on the devices without the user ("ios.account.auto.trust"). */
    public boolean isAutoTrust() {
        // Any value other than "true" in any letter case, or a missing property, gives false.
        return "true".equalsIgnoreCase(AppConfiguration.getInstance().getProperty("ios.account.auto.trust"));
    }

    /** The first provisioning profile kept for the account, or null when it has none. */
    public File getProfileFor(AppleAccount account) {
        // File.listFiles guarantees no order, so with several .mobileprovision files the one
        // returned is not fixed. A null array from a directory that cannot be listed also gives
        // null.
        File[] files = account.getProfilesDir().listFiles((d, n) -> n.endsWith(".mobileprovision"));
        return files == null || files.length == 0 ? null : files[0];
    }
}
