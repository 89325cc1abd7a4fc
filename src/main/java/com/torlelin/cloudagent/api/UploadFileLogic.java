package com.torlelin.cloudagent.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Uploads a file to a cloud agent (HTTP PUT to /upload on the agent's port); the agent answers
 * with the path it stored the file under, which later agent calls take.
 */
public class UploadFileLogic {
    private final File file;
    private final String host;
    private final int port;
    private final long timeoutMillis;
    private final boolean secure;

    public UploadFileLogic(File file, String host, int port, long timeoutMillis, boolean secure) {
        this.file = file;
        this.host = host;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
        this.secure = secure;
    }

    /**
     * A failed upload throws UncheckedIOException.
     */
    public String upload() {
        try {
            return send();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String send() throws IOException {
        // Must come before apply below, which only changes connections to hosts already trusted.
        if (secure) {
            GlobalTrustConf.instance().addTrustedHost(host);
        }
        // The name is URL-encoded as a query value: "my file.apk" becomes "my+file.apk".
        URL url = new URL((secure ? "https" : "http") + "://" + host + ":" + port + "/upload?name="
                + URLEncoder.encode(file.getName(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        GlobalTrustConf.instance().apply(connection);
        // Clamped to int: a timeout of 3000000000 ms becomes 2147483647.
        connection.setConnectTimeout((int) Math.min(Integer.MAX_VALUE, timeoutMillis));
        connection.setReadTimeout((int) Math.min(Integer.MAX_VALUE, timeoutMillis));
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        // A fixed length sends Content-Length and streams the file without holding it all in
        // memory.
        connection.setFixedLengthStreamingMode(file.length());
        try (OutputStream out = connection.getOutputStream()) {
            Files.copy(file.toPath(), out);
        }
        // Any status but 200, including 201 or 204, counts as a failure.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Upload of " + file + " to " + host + ":" + port + " failed: " + connection.getResponseCode());
        }
        try (InputStream in = connection.getInputStream()) {
            // Trimmed so a trailing newline does not become part of the returned path.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
