package com.torlelin.device.adb.chrome;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.SocketFactory;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of Chrome's remote debugging port (forwarded from the device): the tab list over HTTP
 * (/json, /json/activate) and Page / Runtime commands over the active tab's WebSocket.
 */
public class ChromeDebugClient {
	private static Logger _log = Logger.getLogger(ChromeDebugClient.class);
	private final String host;
	private final int port;
	private final SocketChannelFactory sockets;
	private final long timeout;
	private final AtomicInteger ids = new AtomicInteger();
	/**
	 * Command id mapped to the future waiting for its answer. onMessage completes the future and
	 * removes it.
	 */
	private final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
	private WebSocketClient tab;
	private String tabId;

	public ChromeDebugClient(String host, int port, SocketChannelFactory sockets, long timeout) {
		this.host = host;
		this.port = port;
		this.sockets = sockets;
		this.timeout = timeout;
	}

	public int getPort() {
		return port;
	}

	private Socket connect() throws IOException {
		Socket socket = new Socket();
		sockets.connectSocket(socket, InetAddress.getByName(host), port, (int) timeout);
		return socket;
	}

	/** One HTTP GET; the body of the answer. */
	private String get(String path) {
		try (Socket socket = connect()) {
			OutputStream out = socket.getOutputStream();
			// Connection: close makes Chrome end the stream, so transferTo returns once the whole
			// answer has arrived.
			out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			socket.getInputStream().transferTo(answer);
			String text = answer.toString(StandardCharsets.UTF_8);
			int body = text.indexOf("\r\n\r\n");
			// Headers end at the first blank line. An answer without one gives an empty body.
			return body < 0 ? "" : text.substring(body + 4);
		} catch (IOException e) {
			throw new IllegalStateException("Chrome debug port " + host + ":" + port + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Only "page" entries count as tabs, and other target types are left out.
	 */
	private List<JSONObject> pages() {
		JSONArray all = new JSONArray(get("/json"));
		List<JSONObject> pages = new ArrayList<>();
		for (int i = 0; i < all.length(); i++)
			if ("page".equals(all.getJSONObject(i).optString("type")))
				pages.add(all.getJSONObject(i));
		return pages;
	}

	/** Chrome lists the most recently activated tab first. */
	public String getActiveTabId() {
		List<JSONObject> pages = pages();
		// No open page gives null.
		return pages.isEmpty() ? null : pages.get(0).getString("id");
	}

	public List<String> getTabIdList() {
		List<String> list = new ArrayList<>();
		for (JSONObject page : pages())
			list.add(page.getString("id"));
		return list;
	}

	public boolean isCurrentTabActive(int tabId) {
		// Chrome's ids are text, so the number is compared in its string form.
		return String.valueOf(tabId).equals(getActiveTabId());
	}

	public boolean switchToTab(String id) {
		// On success the old tab socket is closed so the next command connects to the newly active
		// tab.
		boolean ok = get("/json/activate/" + id).contains("activated");
		if (ok)
			close();
		return ok;
	}

	/** Sends a DevTools command to the active tab and waits for its answer. */
	private synchronized JSONObject call(String method, JSONObject params, long waitMillis) {
		try {
			String active = getActiveTabId();
			if (tab == null || !tab.isOpen() || !active.equals(tabId))
				open(active);
			// Ids only grow per client, which lets each answer be matched to its command.
			int id = ids.incrementAndGet();
			CompletableFuture<JSONObject> answer = new CompletableFuture<>();
			// The future is registered before sending so that a fast answer is not dropped.
			pending.put(id, answer);
			tab.send(new JSONObject().put("id", id).put("method", method).put("params", params).toString());
			// A timeout or interrupt surfaces as IllegalStateException.
			return answer.get(waitMillis, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			throw new IllegalStateException("Chrome " + method + " failed: " + e.getMessage(), e);
		}
	}

	private void open(String id) throws Exception {
		close();
		for (JSONObject page : pages())
			if (page.getString("id").equals(id)) {
				tab = new WebSocketClient(new URI(page.getString("webSocketDebuggerUrl"))) {
					@Override
					public void onOpen(ServerHandshake handshake) {
					}

					@Override
					public void onMessage(String message) {
						JSONObject json = new JSONObject(message);
						// Messages without an id, and ids nobody is waiting on, are ignored.
						CompletableFuture<JSONObject> answer = json.has("id") ? pending.remove(json.getInt("id")) : null;
						if (answer != null)
							answer.complete(json);
					}

					@Override
					public void onClose(int code, String reason, boolean remote) {
					}

					@Override
					public void onError(Exception ex) {
						_log.warn("Chrome tab connection error", ex);
					}
				};
				// Every socket, including the WebSocket's, is opened to host:port through the
				// given factory, whatever host the tab's URL names.
				tab.setSocketFactory(new SocketFactory() {
					@Override
					public Socket createSocket() throws IOException {
						return connect();
					}

					@Override
					public Socket createSocket(String h, int p) throws IOException {
						return connect();
					}

					@Override
					public Socket createSocket(String h, int p, InetAddress local, int localPort) throws IOException {
						return connect();
					}

					@Override
					public Socket createSocket(InetAddress a, int p) throws IOException {
						return connect();
					}

					@Override
					public Socket createSocket(InetAddress a, int p, InetAddress local, int localPort) throws IOException {
						return connect();
					}
				});
				// tabId is set only once the connection is open, so a failed open leaves no tab
				// recorded.
				if (!tab.connectBlocking(timeout, TimeUnit.MILLISECONDS))
					throw new IOException("No connection to tab " + id);
				tabId = id;
				return;
			}
		throw new IOException("No tab " + id);
	}

	public void navigate(String url) {
		call("Page.navigate", new JSONObject().put("url", url), timeout);
	}

	/** The script's value as text; an exception in the script comes back as its description. */
	public String executeJavaScript(String script, long waitMillis) {
		JSONObject answer = call("Runtime.evaluate",
				new JSONObject().put("expression", script).put("returnByValue", true), waitMillis);
		JSONObject result = answer.getJSONObject("result");
		// The answer nests as result.result.value, with exceptionDetails beside it. The
		// exception's description is preferred, otherwise the detail's text. Callers cannot tell a
		// thrown error from a returned string.
		if (result.has("exceptionDetails"))
			return result.getJSONObject("exceptionDetails").optJSONObject("exception") != null
					? result.getJSONObject("exceptionDetails").getJSONObject("exception").optString("description")
					: result.getJSONObject("exceptionDetails").optString("text");
		// An undefined or null value gives null. Other values become text, so 42 comes back as
		// "42".
		return result.getJSONObject("result").opt("value") == null ? null
				: String.valueOf(result.getJSONObject("result").get("value"));
	}

	public boolean waitForPageToLoad(long waitMillis) {
		long end = System.currentTimeMillis() + waitMillis;
		// The state is checked at least once, even with waitMillis 0. Each check may itself take
		// up to timeout, and checks are 200 ms apart.
		do {
			if ("complete".equals(executeJavaScript("document.readyState", timeout)))
				return true;
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait reports not loaded.
				Thread.currentThread().interrupt();
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public synchronized void close() {
		if (tab != null) {
			tab.close();
			tab = null;
			// Cleared with the socket so the next call opens a connection again.
			tabId = null;
		}
	}
}
