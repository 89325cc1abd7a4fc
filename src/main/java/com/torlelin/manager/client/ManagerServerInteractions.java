package com.torlelin.manager.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Client of the reporting (manager) server at the "manager.url" setting: a test is created from
 * its properties (POST /api/tests, answered with its id), updated (PUT /api/tests/{id}) and gets
 * its files (POST /api/tests/{id}/files?type=...). Basic auth, with the project in a header.
 */
public class ManagerServerInteractions {
    /**
     * Header that names the project on every request that has one.
     */
    public static final String PROJECT_HEADER = "X-Project";

    public static String createNewTest(Properties properties, String url, String username, String password, String project)
            throws IOException {
        JSONObject answer = new JSONObject(send("POST", url + "/api/tests", toJson(properties), "application/json",
                username, password, project));
        // toString handles an id sent as a number or as a string. An answer without "id" throws
        // JSONException.
        return answer.get("id").toString();
    }

    public static void updateTest(String testId, Properties properties, String url, String username, String password,
                                  String project) throws IOException {
        send("PUT", url + "/api/tests/" + testId, toJson(properties), "application/json", username, password, project);
    }

    public static void uploadFileToManagerServer(File file, String url, String testId, ManagerFileType type, String username,
                                                 String password, String project) throws IOException {
        // Only the file name is URL-encoded; the type name is sent raw. The whole file is read
        // into memory.
        send("POST", url + "/api/tests/" + testId + "/files?type=" + type.name() + "&name="
                        + URLEncoder.encode(file.getName(), "UTF-8"),
                Files.readAllBytes(file.toPath()), "application/octet-stream", username, password, project);
    }

    private static byte[] toJson(Properties properties) {
        JSONObject json = new JSONObject();
        // Only string-valued properties, defaults included, are sent, all as JSON strings.
        properties.stringPropertyNames().forEach(name -> json.put(name, properties.getProperty(name)));
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String send(String method, String url, byte[] body, String contentType, String username, String password,
                               String project) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // Without a username no Authorization header is sent; a null password is sent as empty.
        if (username != null) {
            String auth = username + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
        }
        if (project != null) {
            connection.setRequestProperty(PROJECT_HEADER, project);
        }
        // A body is always written, even when it is empty.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int status = connection.getResponseCode();
        // Any status outside 200 to 299 throws: 404 / 100 is 4.
        if (status / 100 != 2) {
            throw new IOException(method + " " + url + " failed: " + status + " " + connection.getResponseMessage());
        }
        // The answer is decoded as UTF-8 whatever charset the server declares.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
