package com.torlelin.device.ios.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.torlelin.device.BaseDevice;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProvisioningProfilesTest {
    @TempDir
    Path tmp;

    /**
     * A self-signed key and certificate, valid for one day (86400000 ms), stored in PKCS12 with
     * the same password for the entry and the store. Each call overwrites out.p12.
     */
    File p12(String password) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=iPhone Developer: test");
        Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, which setKeyEntry needs first.
        store.load(null, null);
        store.setKeyEntry("key", pair.getPrivate(), password.toCharArray(), new Certificate[] { cert });
        File f = tmp.resolve("out.p12").toFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            store.store(out, password.toCharArray());
        }
        return f;
    }

    /** A profile as the envelope holds it: binary bytes around the plist. */
    File profile(String uuid, String appId, String expires, String... devices) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>")
                .append("<key>UUID</key><string>").append(uuid).append("</string><key>Name</key><string>Team ").append(appId)
                .append("</string><key>TeamIdentifier</key><array><string>TEAM1</string></array>")
                .append("<key>ExpirationDate</key><date>").append(expires).append("</date>")
                .append("<key>Entitlements</key><dict><key>application-identifier</key><string>TEAM1.").append(appId)
                .append("</string></dict><key>ProvisionedDevices</key><array>");
        for (String d : devices) {
            sb.append("<string>").append(d).append("</string>");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bytes that are not XML come before and after the plist, so a reader that takes the whole
        // file as a plist fails.
        out.write(new byte[] { 0x30, (byte) 0x80, 0x06, 0x09, 0x2a });
        out.write(sb.append("</array></dict></plist>").toString().getBytes(StandardCharsets.UTF_8));
        out.write(new byte[] { 0x00, 0x00, (byte) 0xa0 });
        File f = tmp.resolve(uuid + "-in.mobileprovision").toFile();
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    @Test
    void importedSigningDataIsFoundForItsDevice() throws Exception {
        File store = tmp.resolve("profiles").toFile();
        ProvisioningProfiles profiles = new ProvisioningProfiles(store);
        profiles.importSigningArchive(p12("secret"), profile("U-1", "com.example.*", "2099-01-01T00:00:00Z", "00008030AB12"), "secret");

        // A new instance on the same folder shows that the import was stored on disk.
        ProvisioningProfiles reread = new ProvisioningProfiles(store);
        assertEquals(1, reread.getProfileCount());
        // The device serial matches regardless of case: "00008030ab12" finds the profile imported
        // for "00008030AB12".
        ProvisioningProfile p = reread.loadProfiles("00008030ab12", true, "com.example.app", false, false).get(0);
        assertEquals("U-1", p.getUuid());
        // The name is "Team " + appId, as profile() builds it.
        assertEquals("Team com.example.*", p.getName());
        // With the second argument false, a bundle outside "com.example." gives an empty list.
        assertTrue(reread.loadProfiles("00008030AB12", false, "org.other.app", false, false).isEmpty());
        // With the fourth argument true, only a bare "*" profile counts. "com.example.*" does not.
        assertTrue(reread.loadProfiles("00008030AB12", false, null, true, false).isEmpty(), "not a wildcard profile");
        // With the second argument true, a device in no profile throws instead of giving an empty
        // list.
        assertThrows(IllegalStateException.class, () -> reread.loadProfiles("OTHERDEVICE", true, null, false, false));
    }

    @Test
    void expiredProfilesOnlyWhenAskedAndWrongPasswordRefused() throws Exception {
        File store = tmp.resolve("profiles").toFile();
        ProvisioningProfiles profiles = new ProvisioningProfiles(store);
        profiles.importSigningArchive(p12("pw"), profile("U-2", "*", "2001-01-01T00:00:00Z", "DEV"), "pw");
        // The "2001" profile has expired. It is returned only when the last argument asks for
        // expired ones.
        assertTrue(profiles.loadProfiles("DEV", false, "any.app", true, false).isEmpty());
        assertEquals(1, profiles.loadProfiles("DEV", false, "any.app", true, true).size());

        // A wrong archive password fails the import. The count stays 1, so nothing from the failed
        // import is kept.
        assertThrows(Exception.class, () -> profiles.importSigningArchive(p12("right"), profile("U-3", "*", "2099-01-01T00:00:00Z", "DEV"), "wrong"));
        assertEquals(1, profiles.getProfileCount());
    }

    /**
     * A BaseDevice that carries only its serial, which is all verifyIpa is given here.
     */
    static BaseDevice device(String serial) {
        BaseDevice d = new BaseDevice() {
        };
        d.setSerialNumber(serial);
        return d;
    }

    /** The XCTest runner of a USB device is signed with a wildcard profile, else (if allowed) one matching its bundle. */
    @Test
    void runnerProfileIsWildcardFirstAndTheSignedIpaHoldsTheDevice() throws Exception {
        File store = tmp.resolve("profiles").toFile();
        ProvisioningProfiles profiles = new ProvisioningProfiles(store);
        profiles.importSigningArchive(p12("pw"), profile("U-P", "com.example.*", "2099-01-01T00:00:00Z", "DEV"), "pw");
        // A prefix profile serves "com.example.runner" only when the last argument allows it. It
        // never serves "org.other".
        assertEquals("U-P", profiles.findProfile("DEV", true, "com.example.runner", true).getUuid());
        assertThrows(NoWildcardAndNonPrefixedProfileAvailable.class, () -> profiles.findProfile("DEV", true, "com.example.runner", false));
        assertThrows(NoWildcardAndNonPrefixedProfileAvailable.class, () -> profiles.findProfile("DEV", true, "org.other", true));
        profiles.importSigningArchive(p12("pw"), profile("U-W", "*", "2099-01-01T00:00:00Z", "DEV"), "pw");
        // Once a "*" profile exists it is chosen over the prefix match.
        ProvisioningProfile wildcard = profiles.findProfile("DEV", true, "com.example.runner", true);
        assertEquals("U-W", wildcard.getUuid());

        File ipa = tmp.resolve("Runner.ipa").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(ipa))) {
            out.putNextEntry(new ZipEntry("Payload/Runner.app/Runner"));
            out.write(new byte[] { 1, 2, 3 });
            out.closeEntry();
        }
        // The re-signed ipa is written as <name>.ipa into the profile's own folder.
        File signed = wildcard.resign(ipa, "PaltielX", true);
        assertEquals(new File(wildcard.getFolder(), "PaltielX.ipa"), signed);
        // The signed ipa is accepted only for a device listed in the profile. The unsigned
        // original is refused even for a listed device.
        assertDoesNotThrow(() -> ProvisioningProfiles.verifyIpa(signed.getPath(), device("DEV")));
        assertThrows(RuntimeException.class, () -> ProvisioningProfiles.verifyIpa(signed.getPath(), device("OTHER")));
        assertThrows(RuntimeException.class, () -> ProvisioningProfiles.verifyIpa(ipa.getPath(), device("DEV")));
    }
}
