package com.torlelin.device.ios.profile.devportal.cli.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.device.instrumentation.ios.ProvisioningSigner;
import com.torlelin.device.ios.profile.devportal.accounts.ProcessP12File;
import com.torlelin.device.ios.profile.devportal.cli.config.Configuration;
import com.torlelin.utils.TempFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ios.portal.DevPortalServer;
import utils.Pair;

/**
 * Runs CLI commands against a local stub developer portal. The JUnit timeout gives each test 60
 * seconds.
 */
@Timeout(60)
class CliTest {
    static DevPortalServer portal;
    /**
     * The random eight-character part gives each run its own Apple ID.
     */
    static String appleId = "dev" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    @TempDir
    static File data;

    @BeforeAll
    static void startPortal() throws Exception {
        // The CLI's accounts then start empty in a folder of this test.
        System.setProperty("java.io.tmpdir", data.getAbsolutePath());
        // Port 0 lets the system pick a free port. start() returns it, and it is used below.
        portal = new DevPortalServer(0);
        portal.addTeam(appleId, "pw", "TEAM1", "Paid Team", true);
        // FREE1 is added with false. The teams test expects it left out as a free program team.
        portal.addTeam(appleId, "pw", "FREE1", "Personal Team", false);
        // The p12 test uses its own Apple ID and team, apart from the account the def test uses.
        portal.addTeam("p12" + appleId, "pw", "TEAM2", "Second Team", true);
        // Set before any command runs so that the CLI talks to the stub.
        System.setProperty("xign.portal.url", "http://127.0.0.1:" + portal.start());
        Configuration.getInstance().initialize(Cli.PRODUCT_NAME);
        // Without APPDATA (not macOS) the data folder is the product's temp folder, which the temp
        // manager empties when it starts: start it before accounts are written.
        TempFileManager.getInstance();
    }

    @AfterAll
    static void stopPortal() {
        portal.stop();
    }

    /**
     * Runs one command and returns what it printed. args[0] names the command, and the whole
     * array, name included, goes to it. An empty array fails on args[0].
     */
    static String run(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Command.create(args[0]).performCommand(args);
        } finally {
            // System.out is restored even when the command throws, so a failing command still
            // surfaces its exception to the caller.
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void teamsThenDefBundleHoldsProfileForDevicesAndP12Password() throws Exception {
        String teams = run("teams", "-appleId", appleId, "-password", "pw");
        assertTrue(teams.contains("TEAM1"));
        assertFalse(teams.contains("FREE1"), "free program teams are filtered by default");

        File devices = new File(data, "devices.txt");
        Files.writeString(devices.toPath(), "00008030AB12,iPhone of test\n");
        String def = run("def", "-appleId", appleId, "-password", "pw", "-devicesPath", devices.getPath(), "-p12Pwd", "secret");
        // 21 is the length of "Created def file at: ". The path is everything after that marker.
        String path = def.substring(def.indexOf("Created def file at: ") + 21).trim();

        // sign() uses the def file to produce the provisioning profile and the p12 checked below.
        ProvisioningSigner signer = new ProvisioningSigner(new File(path));
        signer.sign();
        String profile = Files.readString(signer.getMobileProvisionFile().toPath());
        assertTrue(profile.contains("<string>00008030AB12</string>"));
        // The profile holds the team's wildcard identifier, e.g. TEAM1.*.
        assertTrue(profile.contains("TEAM1.*"));
        assertEquals("secret", signer.getPassword());
        assertTrue(signer.getP12File().length() > 0);
    }

    /** p12 writes the team's signing identity; ProcessP12File reads its certificate and key back with that password only. */
    @Test
    void p12CommandWritesAnIdentityThatProcessP12FileReads() {
        String out = run("p12", "-appleId", "p12" + appleId, "-password", "pw", "-teamId", "TEAM2", "-p12Pwd", "secret2");
        // 13 is the length of "Path to p12: ".
        File p12 = new File(out.substring(out.indexOf("Path to p12: ") + 13).trim());
        List<Pair<X509Certificate, PrivateKey>> pairs = new ProcessP12File(p12, "secret2").getPairs();
        assertEquals(1, pairs.size());
        assertTrue(pairs.get(0).getKey().getSubjectX500Principal().getName().contains("OU=TEAM2"));
        // A wrong p12 password makes the reader throw instead of returning no pairs.
        assertThrows(RuntimeException.class, () -> new ProcessP12File(p12, "wrong"));
    }

    /** version, help and log print what the CLI holds; profile writes the team's profile for the listed devices. */
    @Test
    void versionHelpLogAndProfileCommands() throws Exception {
        assertEquals(Cli.VERSION, run("version").trim());
        String help = run("help");
        for (String usage : new String[] { "usage: version", "usage: teams", "usage: p12", "usage: profile", "usage: def", "usage: log" }) {
            assertTrue(help.contains(usage), usage + " missing from help:\n" + help);
        }
        // log prints only the path of the log file.
        assertTrue(run("log").trim().endsWith(File.separator + "xdef.log"));

        File devices = new File(data, "profile-devices.txt");
        Files.writeString(devices.toPath(), "00008030CD34,Second phone\n");
        String out = run("profile", "-appleId", appleId, "-password", "pw", "-teamId", "TEAM1", "-devicesPath", devices.getPath());
        // 5 is the length of " is: ". The path follows its first occurrence.
        File profile = new File(out.substring(out.indexOf(" is: ") + 5).trim());
        assertTrue(profile.getName().endsWith(".mobileprovision"), out);
        // ISO-8859-1 maps every byte to a char, so the profile's binary signing bytes cannot fail
        // decoding.
        String text = new String(Files.readAllBytes(profile.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("<string>00008030CD34</string>"), text);
        assertTrue(text.contains("TEAM1"));
    }

    @Test
    void wrongPasswordFailsTheCommand() {
        // The portal's rejection reaches the caller as an exception with this exact message.
        Exception e = assertThrows(Exception.class, () -> run("teams", "-appleId", appleId, "-password", "wrong"));
        assertEquals("Invalid Apple ID or password", e.getMessage());
    }
}
