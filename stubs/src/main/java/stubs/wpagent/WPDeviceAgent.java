// Stand-in for the Windows Phone device service and the agent on one phone (Windows with the phone
// tools is a host these machines lack). On loopback it answers the JSON-over-HTTP commands
// (/json/devices, /json/generalInfo, /json/setActiveDevice, /json/unlock, /json/click, /json/swipe,
// /json/sendText, /json/key, /json/instrumentedApp, /json/clickListItem, /json/highlight), serves the
// visual tree of its one page (GET /v) and streams its screen (int length + PNG) on a second port.
// Its page holds a title, a text box and a button: a click on the button counts, sent text goes into
// the text box; every command received is kept and printed.
// Start: mvn -B compile exec:java -Dexec.mainClass=stubs.wpagent.WPDeviceAgent [-Dwp.agent.port=31213]
// [-Dwp.screen.port=31313]
package stubs.wpagent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class WPDeviceAgent {
	public static final String ID = "standin-wp-0001";
	public static final String GUID = "5ae5a7e1-0000-4000-8000-000000000001";
	static final int WIDTH = 480, HEIGHT = 800;

	private final Gson gson = new Gson();
	private final HttpServer http;
	private final ServerSocket screen;
	private final long started = System.currentTimeMillis();
	public final List<String> commands = new CopyOnWriteArrayList<>();
	private volatile String text = "";
	private volatile int clicks = 0;
	private volatile boolean stopped = false;

	public WPDeviceAgent(int port, int screenPort) throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, port), 0);
		http.createContext("/", this::handle);
		http.start();
		screen = new ServerSocket();
		screen.bind(new InetSocketAddress(lo, screenPort));
		Thread t = new Thread(this::serveScreen, "wp screen stream");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public int getScreenPort() {
		return screen.getLocalPort();
	}

	public String getText() {
		return text;
	}

	public int getClicks() {
		return clicks;
	}

	public void stop() {
		stopped = true;
		http.stop(0);
		try {
			screen.close();
		} catch (IOException ignored) {
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String uri = ex.getRequestURI().getPath();
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String reply;
		if ("/".equals(uri)) {
			reply = "{}";
		} else if ("/v".equals(uri) || "/vu".equals(uri)) {
			reply = visualTree();
		} else {
			commands.add(uri + " " + body);
			System.out.println("command " + uri + " " + body);
			reply = command(uri, body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class));
		}
		byte[] out = (reply + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", uri.startsWith("/v") ? "text/xml" : "application/json");
		ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private String command(String uri, JsonObject data) {
		switch (uri) {
		case "/json/devices":
			long on = System.currentTimeMillis() - started;
			return "{\"devices\":[{\"id\":\"" + ID + "\",\"name\":\"Stand-in Windows Phone\",\"isEmulator\":true,"
					+ "\"coreConName\":\"Emulator WVGA\",\"coreConGuid\":\"" + GUID + "\",\"status\":{\"switchIPs\":[\"127.0.0.1\"],"
					+ "\"otherIPs\":[\"127.0.0.1\"],\"msOnTime\":" + on + "}}]}";
		case "/json/generalInfo":
			return ok("Stand-in___WP8 Emulator___8.1___" + WIDTH + "x" + HEIGHT);
		case "/json/instrumentedApp":
			return ok("true");
		case "/json/setActiveDevice":
			return ID.equals(str(data, "name")) ? ok(ID) : error("No device " + str(data, "name"));
		case "/json/unlock":
		case "/json/key":
		case "/json/swipe":
		case "/json/highlight":
			return ok("");
		case "/json/click":
			int x = Integer.parseInt(str(data, "x")), y = Integer.parseInt(str(data, "y"));
			if (x >= 140 && x < 340 && y >= 300 && y < 380)
				clicks++;
			return ok(String.valueOf(clicks));
		case "/json/sendText":
			text = text + str(data, "text");
			return ok(text);
		case "/json/clickListItem":
			return error("No list " + str(data, "query"));
		default:
			return error("Unknown command " + uri);
		}
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
	}

	private String ok(String value) {
		JsonObject o = new JsonObject();
		o.addProperty("error", false);
		o.addProperty("value", value);
		return gson.toJson(o);
	}

	private String error(String value) {
		JsonObject o = new JsonObject();
		o.addProperty("error", true);
		o.addProperty("value", value);
		return gson.toJson(o);
	}

	private String visualTree() {
		return "<Grid x:Name=\"LayoutRoot\" Visibility=\"Visible\" et:screenRect=\"0,0," + WIDTH + "," + HEIGHT + "\">"
				+ "<TextBlock x:Name=\"Title\" Text=\"Stand-in\" et:screenRect=\"20,40,440,60\"/>"
				+ "<TextBox x:Name=\"Input\" Text=\"" + text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
				+ "\" et:screenRect=\"20,200,440,70\"/>"
				+ "<Button x:Name=\"OkButton\" Content=\"OK " + clicks + "\" et:screenRect=\"140,300,200,80\"/>"
				+ "</Grid>";
	}

	byte[] frame() throws IOException {
		BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.BLACK);
		g.drawString("Stand-in", 30, 75);
		g.drawRect(20, 200, 440, 70);
		g.drawString(text, 30, 240);
		g.setColor(Color.LIGHT_GRAY);
		g.fillRect(140, 300, 200, 80);
		g.setColor(Color.BLACK);
		g.drawString("OK " + clicks, 225, 345);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private void serveScreen() {
		while (!stopped) {
			try (Socket s = screen.accept(); DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
				while (!stopped) {
					byte[] png = frame();
					out.writeInt(png.length);
					out.write(png);
					out.flush();
					Thread.sleep(500);
				}
			} catch (Exception e) {
				if (!stopped)
					System.out.println("screen client left: " + e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		WPDeviceAgent agent = new WPDeviceAgent(Integer.getInteger("wp.agent.port", 31213), Integer.getInteger("wp.screen.port", 31313));
		System.out.println("Windows Phone stand-in on 127.0.0.1:" + agent.getPort() + ", screen on " + agent.getScreenPort());
		Thread.currentThread().join();
	}
}
