// Stand-in for Apple's developer portal: a small JSON-over-HTTP server on loopback that the xign
// client replacement talks to. It keeps accounts, teams, devices, app IDs and certificates in memory,
// signs the certificate requests it is sent and builds profiles from what it holds.
// Start: stubs.ios.portal.DevPortalServer [port] [appleId:password:TEAMID/Team name/paid|free,...]...
package stubs.ios.portal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class DevPortalServer {
    static final Gson GSON = new Gson();

    public static class Team {
        public String name;
        public String teamId;
        public List<Map<String, Object>> memberships = new ArrayList<>();
        final transient List<Map<String, Object>> devices = new ArrayList<>();
        final transient List<Map<String, Object>> appIds = new ArrayList<>();
        final transient List<byte[]> certificates = new ArrayList<>();
    }

    static class Account {
        String password;
        final List<Team> teams = new ArrayList<>();
    }

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Account> sessions = new ConcurrentHashMap<>();
    final HttpServer server;
    final KeyPair caKey;
    int serial = 1;

    public DevPortalServer(int port) throws Exception {
        // A new CA key is made each run, so no certificate issued in an earlier run chains to it;
        // certificates from Apple's portal chain to Apple's developer relations CA.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        caKey = gen.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Adds an Apple ID with a team; paid teams get a program membership valid for a year. */
    public synchronized void addTeam(String appleId, String password, String teamId, String teamName, boolean paid) {
        Account account = accounts.computeIfAbsent(appleId, k -> new Account());
        account.password = password;
        Team team = new Team();
        team.teamId = teamId;
        team.name = teamName;
        if (paid) {
            Map<String, Object> m = new HashMap<>();
            m.put("name", "iOS Developer Program");
            m.put("dateExpire", System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
            team.memberships.add(m);
        }
        account.teams.add(team);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, Object> reply = new HashMap<>();
        try {
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            reply.put("result", dispatch(ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("X-Session"), body, reply));
        } catch (Exception e) {
            reply.put("error", String.valueOf(e.getMessage()));
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply.containsKey("error") ? 400 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    synchronized Object dispatch(String path, String session, JsonObject body, Map<String, Object> reply) throws Exception {
        if (path.equals("/login")) {
            Account account = accounts.get(body.get("appleId").getAsString());
            if (account == null || !account.password.equals(body.get("password").getAsString())) {
                throw new IllegalArgumentException("Invalid Apple ID or password");
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, account);
            reply.put("session", id);
            return null;
        }
        Account account = session == null ? null : sessions.get(session);
        if (account == null) {
            throw new IllegalStateException("client not connected");
        }
        if (path.equals("/teams")) {
            return account.teams;
        }
        Team team = account.teams.stream().filter(t -> t.teamId.equals(body.get("teamId").getAsString())).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such team"));
        switch (path) {
            case "/devices/list":
                return team.devices;
            case "/devices/add": {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("deviceId", "D" + (team.devices.size() + 1));
                d.put("deviceNumber", body.get("udid").getAsString());
                d.put("name", body.get("name").getAsString());
                team.devices.add(d);
                return d;
            }
            case "/appids/list":
                return team.appIds;
            case "/appids/add": {
                if (body.get("wildcard").getAsBoolean() && team.memberships.isEmpty()) {
                    throw new IllegalArgumentException("Free teams can't have wildcard app IDs");
                }
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("appIdId", "A" + (team.appIds.size() + 1));
                a.put("identifier", body.get("identifier").getAsString());
                a.put("name", body.get("name").getAsString());
                a.put("appIdPlatform", "ios");
                team.appIds.add(a);
                return a;
            }
            case "/certificates/submit":
                return issueCertificate(team, body);
            case "/profiles/download":
                return profile(team, body.get("appIdId").getAsString());
            default:
                throw new IllegalArgumentException("Unknown call " + path);
        }
    }

    Map<String, Object> issueCertificate(Team team, JsonObject body) throws Exception {
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(body.get("csr").getAsString()));
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Portal Stand-in CA"),
                BigInteger.valueOf(serial++), new Date(now - 60000), new Date(now + 365L * 24 * 3600 * 1000),
                csr.getSubject(), csr.getSubjectPublicKeyInfo());
        byte[] der = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded();
        team.certificates.add(der);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("certificateId", "C" + team.certificates.size());
        c.put("name", "iOS Development: " + csr.getSubject());
        c.put("machineId", UUID.nameUUIDFromBytes(body.get("machineName").getAsString().getBytes(StandardCharsets.UTF_8)).toString());
        c.put("machineName", body.get("machineName").getAsString());
        c.put("certContent", der);
        return c;
    }

    Map<String, Object> profile(Team team, String appIdId) {
        Map<String, Object> appId = team.appIds.stream().filter(a -> a.get("appIdId").equals(appIdId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such app ID"));
        String uuid = UUID.randomUUID().toString().toUpperCase();
        // The profile is the bare XML plist, while a profile from Apple's portal is this plist
        // wrapped in a CMS signature.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>\n");
        sb.append("<key>UUID</key><string>").append(uuid).append("</string>\n");
        sb.append("<key>Name</key><string>").append(team.name).append(' ').append(appId.get("identifier")).append("</string>\n");
        sb.append("<key>ExpirationDate</key><date>").append(java.time.Instant.now().plus(java.time.Duration.ofDays(365))
                .truncatedTo(java.time.temporal.ChronoUnit.SECONDS)).append("</date>\n");
        sb.append("<key>TeamIdentifier</key><array><string>").append(team.teamId).append("</string></array>\n");
        sb.append("<key>Entitlements</key><dict><key>application-identifier</key><string>").append(team.teamId).append('.')
                .append(appId.get("identifier")).append("</string></dict>\n<key>DeveloperCertificates</key><array>");
        // Every certificate and device of the team goes in, while the portal puts in only those
        // chosen for the profile.
        for (byte[] cert : team.certificates) {
            sb.append("<data>").append(Base64.getEncoder().encodeToString(cert)).append("</data>");
        }
        sb.append("</array>\n<key>ProvisionedDevices</key><array>");
        for (Map<String, Object> d : team.devices) {
            sb.append("<string>").append(d.get("deviceNumber")).append("</string>");
        }
        sb.append("</array>\n</dict></plist>\n");
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("UUID", uuid);
        p.put("name", team.name + " " + appId.get("identifier"));
        p.put("encodedProfile", sb.toString().getBytes(StandardCharsets.UTF_8));
        return p;
    }

    public static void main(String[] args) throws Exception {
        DevPortalServer portal = new DevPortalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        for (int i = 1; i < args.length; i++) {
            String[] a = args[i].split(":", 3);
            for (String t : a[2].split(",")) {
                String[] team = t.split("/");
                portal.addTeam(a[0], a[1], team[0], team.length > 1 ? team[1] : team[0], team.length < 3 || team[2].equals("paid"));
            }
        }
        System.out.println("Developer portal stand-in on 127.0.0.1:" + portal.start());
    }
}
