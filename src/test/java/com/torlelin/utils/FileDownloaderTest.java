package com.torlelin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.torlelin.imagestudio.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileDownloaderTest {
	private HttpServer server;
	@TempDir
	Path dir;

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port. The server is bound to loopback only.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String expected = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
		server.createContext("/logs", ex -> {
			byte[] body = "log data".getBytes(StandardCharsets.UTF_8);
			// Only the exact Basic header for admin:secret gets 200. Anything else gets 401, and
			// the body is still sent.
			ex.sendResponseHeaders(expected.equals(ex.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@AfterEach
	void stop() {
		// Stops at once, so each test starts its own server.
		server.stop(0);
	}

	private ServerConfig config(String user) {
		ServerConfig config = new ServerConfig();
		config.setHost("127.0.0.1");
		config.setPort(server.getAddress().getPort());
		// The password is always "secret", so the user name alone decides whether the server
		// accepts the request.
		config.setUserName(user);
		// the settings hold the password encrypted, as the cloud server dialog stores it
		config.setPassword(EncryptUtils.encrypt("secret", "ENCRYPTION_KEY_PLACEHOLDER"));
		return config;
	}

	private URL url() throws IOException {
		// as SupportDataCollector builds it from the server settings
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/logs");
	}

	@Test
	void downloadsWithTheServersCredentials() throws Exception {
		File out = dir.resolve("all.log").toFile();
		FileDownloader.downloadFromServer(url(), out.getPath(), config("admin"));
		assertEquals("log data", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void refusedDownloadFailsAndWritesNothing() {
		File out = dir.resolve("all.log").toFile();
		assertThrows(IOException.class,
				() -> FileDownloader.downloadFromServer(url(), out.getPath(), config("guest")));
		// A refused download must not leave a file at the target path.
		assertEquals(false, out.exists());
	}
}
