// Stand-in for an ALM (quality center) server, on loopback: the REST calls the studio's QCRestClient
// makes. authentication-point/authenticate checks HTTP basic credentials and sets LWSSO_COOKIE_KEY,
// site-session sets QCSession; with both cookies it lists domains, projects and runs, takes a PUT of
// a run's fields and POSTed run attachments, and keeps what it is sent.
// Start: mvn -B compile exec:java -Dexec.mainClass=stubs.alm.AlmStandIn
//   [-Dexec.args="PORT USER PASSWORD DOMAIN PROJECT RUN-NAME..."]  (defaults: 8089 admin admin DEFAULT QA_PROJECT_SANDBOX "Run 1")
package stubs.alm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AlmStandIn {
	private final HttpServer server;
	private final String user, password;
	private final Set<String> lwsso = ConcurrentHashMap.newKeySet(), sessions = ConcurrentHashMap.newKeySet();
	/** domain -> project -> run id -> field -> value */
	public final Map<String, Map<String, Map<String, Map<String, String>>>> domains = new ConcurrentHashMap<>();
	/** run id -> attachment name -> content */
	public final Map<String, Map<String, byte[]>> attachments = new ConcurrentHashMap<>();
	private int lastRunId = 0;

	public AlmStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/qcbin/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds a run (status "No Run", empty comments) to a project, creating domain and project; returns its id. */
	public synchronized String addRun(String domain, String project, String name) {
		String id = String.valueOf(++lastRunId);
		Map<String, String> run = new LinkedHashMap<>();
		run.put("id", id);
		run.put("name", name);
		run.put("status", "No Run");
		run.put("comments", "");
		domains.computeIfAbsent(domain, d -> new ConcurrentHashMap<>())
				.computeIfAbsent(project, p -> new ConcurrentHashMap<>()).put(id, run);
		return id;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/qcbin/".length());
			String method = ex.getRequestMethod();
			if (path.equals("authentication-point/authenticate")) {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.US_ASCII));
				if (!expected.equals(auth)) {
					reply(ex, 401, "Authentication failed");
					return;
				}
				String cookie = UUID.randomUUID().toString();
				lwsso.add(cookie);
				ex.getResponseHeaders().add("Set-Cookie", "LWSSO_COOKIE_KEY=" + cookie + "; Path=/");
				reply(ex, 200, "");
				return;
			}
			if (!lwsso.contains(cookie(ex, "LWSSO_COOKIE_KEY"))) {
				reply(ex, 401, "Not authenticated");
				return;
			}
			if (path.equals("rest/site-session") && method.equals("POST")) {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				ex.getResponseHeaders().add("Set-Cookie", "QCSession=" + session + "; Path=/");
				reply(ex, 201, "");
				return;
			}
			if (!sessions.contains(cookie(ex, "QCSession"))) {
				reply(ex, 401, "No session");
				return;
			}
			String[] p = path.replaceAll("/+$", "").split("/");
			// rest/domains[/D/projects[/P/runs[/ID[/attachments]]]]
			if (p.length == 2 && p[1].equals("domains")) {
				StringBuilder xml = new StringBuilder("<Domains>");
				for (String d : domains.keySet()) {
					xml.append("<Domain Name=\"").append(esc(d)).append("\"/>");
				}
				reply(ex, 200, xml.append("</Domains>").toString());
			} else if (p.length == 4 && p[3].equals("projects") && domains.containsKey(p[2])) {
				StringBuilder xml = new StringBuilder("<Projects>");
				for (String project : domains.get(p[2]).keySet()) {
					xml.append("<Project Name=\"").append(esc(project)).append("\"/>");
				}
				reply(ex, 200, xml.append("</Projects>").toString());
			} else if (p.length >= 6 && p[5].equals("runs") && domains.containsKey(p[2]) && domains.get(p[2]).containsKey(p[4])) {
				Map<String, Map<String, String>> runs = domains.get(p[2]).get(p[4]);
				if (p.length == 6 && method.equals("GET")) {
					StringBuilder xml = new StringBuilder("<Entities TotalResults=\"" + runs.size() + "\">");
					for (Map<String, String> run : runs.values()) {
						xml.append(entity(run));
					}
					reply(ex, 200, xml.append("</Entities>").toString());
				} else if (p.length >= 7 && runs.containsKey(p[6])) {
					Map<String, String> run = runs.get(p[6]);
					if (p.length == 7 && method.equals("PUT")) {
						Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
								.parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes())).getDocumentElement();
						NodeList fields = root.getElementsByTagName("Field");
						for (int i = 0; i < fields.getLength(); i++) {
							Element field = (Element) fields.item(i);
							NodeList values = field.getElementsByTagName("Value");
							run.put(field.getAttribute("Name"), values.getLength() > 0 ? values.item(0).getTextContent() : "");
						}
						reply(ex, 200, entity(run));
					} else if (p.length == 8 && p[7].equals("attachments") && method.equals("POST")) {
						String name = ex.getRequestHeaders().getFirst("Slug");
						attachments.computeIfAbsent(p[6], r -> new ConcurrentHashMap<>()).put(name, ex.getRequestBody().readAllBytes());
						reply(ex, 201, "<Entity Type=\"run-attachment\"><Fields><Field Name=\"name\"><Value>" + esc(name) + "</Value></Field></Fields></Entity>");
					} else {
						reply(ex, 405, "Not supported");
					}
				} else {
					reply(ex, 404, "No such run");
				}
			} else {
				reply(ex, 404, "Not found");
			}
		} catch (Exception e) {
			reply(ex, 500, String.valueOf(e));
		}
	}

	private static String entity(Map<String, String> run) {
		StringBuilder xml = new StringBuilder("<Entity Type=\"run\"><Fields>");
		for (Map.Entry<String, String> f : run.entrySet()) {
			xml.append("<Field Name=\"").append(esc(f.getKey())).append("\"><Value>").append(esc(f.getValue())).append("</Value></Field>");
		}
		return xml.append("</Fields></Entity>").toString();
	}

	private static String cookie(HttpExchange ex, String name) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String header : headers) {
				for (String c : header.split("\\s*;\\s*")) {
					if (c.startsWith(name + "=")) {
						return c.substring(name.length() + 1);
					}
				}
			}
		}
		return null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (body.startsWith("<")) {
			ex.getResponseHeaders().add("Content-Type", "application/xml");
		}
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		AlmStandIn alm = new AlmStandIn(port, args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "admin");
		String domain = args.length > 3 ? args[3] : "DEFAULT", project = args.length > 4 ? args[4] : "QA_PROJECT_SANDBOX";
		if (args.length > 5) {
			for (int i = 5; i < args.length; i++) {
				alm.addRun(domain, project, args[i]);
			}
		} else {
			alm.addRun(domain, project, "Run 1");
		}
		System.out.println("ALM stand-in on http://127.0.0.1:" + alm.getPort() + "/qcbin");
	}
}
