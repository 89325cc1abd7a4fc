// Stand-in for a JIRA server, on loopback: the REST calls of the studio's JIRA client (HTTP basic
// authentication on every call): issue/createmeta from the projects and issue types it holds, issue
// creation (project, issue type and summary required), issue read, multipart attachments and
// comments. It keeps the issues, attachments and comments it is sent.
// Start: mvn -B compile exec:java -Dexec.mainClass=stubs.jira.JiraStandIn
//   [-Dexec.args="PORT USER PASSWORD PROJECT-KEY"]  (defaults: 8090 admin admin DEMO; issue types Bug and Task)
package stubs.jira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JiraStandIn {
	private final HttpServer server;
	private final String user, password;
	/** project key -> issue type names; each type takes summary, description, labels and attachments */
	public final Map<String, List<String>> projects = new LinkedHashMap<>();
	/** issue key -> the "fields" object it was created with */
	public final Map<String, JSONObject> issues = new ConcurrentHashMap<>();
	/** issue key -> attachment file name -> content */
	public final Map<String, Map<String, byte[]>> attachments = new ConcurrentHashMap<>();
	/** issue key -> comment bodies */
	public final Map<String, List<String>> comments = new ConcurrentHashMap<>();
	private int lastId = 10000;

	public JiraStandIn(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/rest/api/latest/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + getPort() + "/rest/api/latest/";
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 401, new JSONObject().put("errorMessages", new JSONArray().put("Login failed")));
				return;
			}
			String[] p = ex.getRequestURI().getPath().substring("/rest/api/latest/".length()).split("/");
			String method = ex.getRequestMethod();
			if (p.length == 2 && p[0].equals("issue") && p[1].equals("createmeta") && method.equals("GET")) {
				reply(ex, 200, createMeta());
			} else if (p.length == 1 && p[0].equals("issue") && method.equals("POST")) {
				createIssue(ex, new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("fields"));
			} else if (p.length >= 2 && p[0].equals("issue") && issues.containsKey(p[1])) {
				String key = p[1];
				if (p.length == 2 && method.equals("GET")) {
					// Only the fields sent at creation come back, not JIRA's full field set.
					reply(ex, 200, issue(key).put("fields", issues.get(key)));
				} else if (p.length == 3 && p[2].equals("attachments") && method.equals("POST")) {
					if (!"nocheck".equals(ex.getRequestHeaders().getFirst("X-Atlassian-Token"))) {
						reply(ex, 403, new JSONObject().put("errorMessages", new JSONArray().put("XSRF check failed")));
						return;
					}
					Map<String, byte[]> files = attachments.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
					JSONArray made = new JSONArray();
					for (Map.Entry<String, byte[]> file : parseMultipart(ex).entrySet()) {
						// A repeated file name replaces the earlier file; JIRA keeps both.
						files.put(file.getKey(), file.getValue());
						made.put(new JSONObject().put("filename", file.getKey()).put("size", file.getValue().length));
					}
					reply(ex, 200, made);
				} else if (p.length == 3 && p[2].equals("comment") && method.equals("POST")) {
					String body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("body");
					comments.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(body);
					// JIRA's reply also carries the comment's id, author and times; this one gives
					// only the body.
					reply(ex, 201, new JSONObject().put("body", body));
				} else {
					reply(ex, 405, new JSONObject().put("errorMessages", new JSONArray().put("Not supported")));
				}
			} else {
				reply(ex, 404, new JSONObject().put("errorMessages", new JSONArray().put("Not found")));
			}
		} catch (Exception e) {
			reply(ex, 500, new JSONObject().put("errorMessages", new JSONArray().put(String.valueOf(e))));
		}
	}

	private JSONObject createMeta() {
		JSONArray jsonProjects = new JSONArray();
		for (Map.Entry<String, List<String>> project : projects.entrySet()) {
			JSONArray types = new JSONArray();
			for (int i = 0; i < project.getValue().size(); i++) {
				JSONObject fields = new JSONObject()
						.put("summary", field("Summary", "string", null, true))
						.put("description", field("Description", "string", null, false))
						.put("labels", field("Labels", "array", null, false))
						.put("attachment", field("Attachment", "array", null, false));
				types.put(new JSONObject().put("id", String.valueOf(i + 1)).put("name", project.getValue().get(i)).put("fields", fields));
			}
			jsonProjects.put(new JSONObject().put("key", project.getKey()).put("name", project.getKey()).put("issuetypes", types));
		}
		return new JSONObject().put("projects", jsonProjects);
	}

	private static JSONObject field(String name, String type, String custom, boolean required) {
		JSONObject schema = new JSONObject().put("type", type);
		if (custom != null) {
			schema.put("custom", custom);
		}
		return new JSONObject().put("name", name).put("required", required).put("schema", schema);
	}

	private synchronized void createIssue(HttpExchange ex, JSONObject fields) throws IOException {
		JSONObject errors = new JSONObject();
		String project = fields.has("project") ? fields.getJSONObject("project").optString("key") : null;
		List<String> types = project == null ? null : projects.get(project);
		if (types == null) {
			errors.put("project", "valid project is required");
		} else {
			int type = fields.has("issuetype") ? Integer.parseInt(fields.getJSONObject("issuetype").optString("id", "0")) : 0;
			if (type < 1 || type > types.size()) {
				errors.put("issuetype", "valid issue type is required");
			}
		}
		if (fields.optString("summary", "").isEmpty()) {
			errors.put("summary", "You must specify a summary of the issue.");
		}
		if (errors.length() > 0) {
			reply(ex, 400, new JSONObject().put("errorMessages", new JSONArray()).put("errors", errors));
			return;
		}
		// Numbers run across all projects, unlike JIRA, which numbers each project's issues from
		// 1.
		String key = project + "-" + (issues.size() + 1);
		issues.put(key, fields);
		reply(ex, 201, issue(key));
	}

	private JSONObject issue(String key) {
		// A fresh id is drawn on every call, reads included, so an issue's id changes from read to
		// read; in JIRA it stays fixed.
		return new JSONObject().put("id", String.valueOf(++lastId)).put("key", key).put("self", base() + "issue/" + key);
	}

	private static Map<String, byte[]> parseMultipart(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = ex.getRequestBody().readAllBytes();
		Map<String, byte[]> files = new LinkedHashMap<>();
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersStart = start + boundary.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, boundary, headersStart);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			int name = headers.indexOf("filename=\"");
			if (name >= 0) {
				String filename = headers.substring(name + 10, headers.indexOf('"', name + 10));
				files.put(filename, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
			}
			start = next;
		}
		return files;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void reply(HttpExchange ex, int status, Object json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		JiraStandIn jira = new JiraStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
				args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "admin");
		jira.projects.put(args.length > 3 ? args[3] : "DEMO", Arrays.asList("Bug", "Task"));
		System.out.println("JIRA stand-in on http://127.0.0.1:" + jira.getPort());
	}
}
