// Stand-in for the developer-portal client library (xign), which no registry serves. It talks JSON
// over HTTP to the portal stand-in (stubs.ios.portal.DevPortalServer); the address comes from the
// system property xign.portal.url (default http://127.0.0.1:8089).
package xign.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xign.client.entity.team.ADPTeam;
import xign.client.execption.AppleDeveloperPortalClientException;

public class AppleDeveloperPortalClient {
    static final Gson GSON = new Gson();

    private final String session;
    private ADPTeam selectedTeam;

    private AppleDeveloperPortalClient(String session) {
        this.session = session;
    }

    /** Logs in and selects the account's first team. */
    public static AppleDeveloperPortalClient create(String appleId, String password) throws AppleDeveloperPortalClientException {
        Map<String, Object> body = new HashMap<>();
        body.put("appleId", appleId);
        body.put("password", password);
        JsonObject reply = post(null, "/login", body).getAsJsonObject();
        AppleDeveloperPortalClient client = new AppleDeveloperPortalClient(reply.get("session").getAsString());
        List<ADPTeam> teams = client.getProvider(TeamProviderAccess.class).teams();
        if (!teams.isEmpty()) {
            client.selectedTeam = teams.get(0);
        }
        return client;
    }

    public ADPTeam getSelectedTeam() {
        return selectedTeam;
    }

    public void selectTeam(ADPTeam team) {
        this.selectedTeam = team;
    }

    public <T> T getProvider(Class<T> type) {
        try {
            return type.getDeclaredConstructor(AppleDeveloperPortalClient.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No provider " + type, e);
        }
    }

    /** Posts body (with the selected team) and returns the reply's "result". */
    public JsonElement call(String path, Map<String, Object> body) throws AppleDeveloperPortalClientException {
        if (selectedTeam != null) {
            body.put("teamId", selectedTeam.teamId);
        }
        return post(session, path, body).getAsJsonObject().get("result");
    }

    static JsonElement post(String session, String path, Map<String, Object> body) throws AppleDeveloperPortalClientException {
        String base = System.getProperty("xign.portal.url", "http://127.0.0.1:8089");
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            if (session != null) {
                con.setRequestProperty("X-Session", session);
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (reply.has("error")) {
                throw new AppleDeveloperPortalClientException(reply.get("error").getAsString());
            }
            return reply;
        } catch (IOException e) {
            throw new AppleDeveloperPortalClientException("portal not reachable: " + e.getMessage());
        }
    }

    public static <T> T fromJson(JsonElement json, java.lang.reflect.Type type) {
        return GSON.fromJson(json, type);
    }

    /** Lists teams before one is selected. */
    static class TeamProviderAccess {
        final AppleDeveloperPortalClient client;

        TeamProviderAccess(AppleDeveloperPortalClient client) {
            this.client = client;
        }

        List<ADPTeam> teams() throws AppleDeveloperPortalClientException {
            return fromJson(client.call("/teams", new HashMap<>()), new com.google.gson.reflect.TypeToken<List<ADPTeam>>() { }.getType());
        }
    }
}
