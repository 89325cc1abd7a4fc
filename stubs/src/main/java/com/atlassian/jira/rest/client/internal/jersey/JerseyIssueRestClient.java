// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.internal.jersey;

import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptions;
import com.atlassian.jira.rest.client.IssueRestClient;
import com.atlassian.jira.rest.client.MetadataRestClient;
import com.atlassian.jira.rest.client.ProgressMonitor;
import com.atlassian.jira.rest.client.SessionRestClient;
import com.atlassian.jira.rest.client.domain.BasicIssue;
import com.atlassian.jira.rest.client.domain.CimFieldInfo;
import com.atlassian.jira.rest.client.domain.CimIssueType;
import com.atlassian.jira.rest.client.domain.CimProject;
import com.atlassian.jira.rest.client.domain.Comment;
import com.atlassian.jira.rest.client.domain.FieldSchema;
import com.atlassian.jira.rest.client.domain.Issue;
import com.atlassian.jira.rest.client.domain.input.ComplexIssueInputFieldValue;
import com.atlassian.jira.rest.client.domain.input.IssueInput;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Issue calls of JIRA's REST API (issue/createmeta, issue, issue/{key}, attachments, comment) over the
 * given Jersey client.
 */
public class JerseyIssueRestClient implements IssueRestClient {
    private final URI baseUri;
    private final Client client;

    public JerseyIssueRestClient(URI baseUri, Client client, SessionRestClient sessionClient,
                                 MetadataRestClient metadataClient) {
        this.baseUri = baseUri;
        this.client = client;
    }

    @Override
    public Iterable<CimProject> getCreateIssueMetadata(GetCreateIssueMetadataOptions options, ProgressMonitor pm) {
        UriBuilder uri = UriBuilder.fromUri(baseUri).path("issue/createmeta");
        if (options != null && options.expand != null) {
            uri.queryParam("expand", options.expand);
        }
        JSONObject json = new JSONObject(call(client.resource(uri.build()), "GET", null, null));
        List<CimProject> projects = new ArrayList<>();
        JSONArray jsonProjects = json.optJSONArray("projects");
        for (int i = 0; jsonProjects != null && i < jsonProjects.length(); i++) {
            JSONObject p = jsonProjects.getJSONObject(i);
            Map<String, URI> avatars = new HashMap<>();
            JSONObject avatarUrls = p.optJSONObject("avatarUrls");
            if (avatarUrls != null) {
                for (String size : avatarUrls.keySet()) {
                    avatars.put(size, URI.create(avatarUrls.getString(size)));
                }
            }
            List<CimIssueType> types = new ArrayList<>();
            JSONArray jsonTypes = p.optJSONArray("issuetypes");
            for (int j = 0; jsonTypes != null && j < jsonTypes.length(); j++) {
                JSONObject t = jsonTypes.getJSONObject(j);
                Map<String, CimFieldInfo> fields = new LinkedHashMap<>();
                JSONObject jsonFields = t.optJSONObject("fields");
                if (jsonFields != null) {
                    for (String id : jsonFields.keySet()) {
                        JSONObject f = jsonFields.getJSONObject(id);
                        JSONObject schema = f.optJSONObject("schema");
                        // Only the name and the schema's type and custom are read; the library's
                        // field info also holds required, allowed values and operations.
                        fields.put(id, new CimFieldInfo(id, f.optString("name", id), new FieldSchema(
                                schema == null ? null : schema.optString("type", null),
                                schema == null ? null : schema.optString("custom", null))));
                    }
                }
                types.add(new CimIssueType(Long.valueOf(t.getString("id")), t.optString("name"),
                        t.has("iconUrl") ? URI.create(t.getString("iconUrl")) : null, fields));
            }
            projects.add(new CimProject(p.getString("key"), p.optString("name"), avatars, types));
        }
        return projects;
    }

    @Override
    public BasicIssue createIssue(IssueInput issue, ProgressMonitor pm) {
        JSONObject fields = new JSONObject();
        for (Map.Entry<String, Object> field : issue.getFields().entrySet()) {
            fields.put(field.getKey(), toJson(field.getValue()));
        }
        String body = new JSONObject().put("fields", fields).toString();
        JSONObject json = new JSONObject(call(client.resource(UriBuilder.fromUri(baseUri).path("issue").build()),
                "POST", MediaType.APPLICATION_JSON_TYPE, body.getBytes(StandardCharsets.UTF_8)));
        return new BasicIssue(URI.create(json.getString("self")), json.getString("key"));
    }

    @Override
    public Issue getIssue(String issueKey, ProgressMonitor pm) {
        JSONObject json = new JSONObject(call(client.resource(
                UriBuilder.fromUri(baseUri).path("issue").path(issueKey).build()), "GET", null, null));
        // Only self and key are read, unlike the library, whose Issue carries the issue's other
        // fields too.
        return new Issue(URI.create(json.getString("self")), json.getString("key"));
    }

    @Override
    public void addAttachment(ProgressMonitor pm, URI attachmentsUri, InputStream in, String filename) {
        String boundary = UUID.randomUUID().toString();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + filename.replace("\"", "") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            in.close();
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Could not read attachment " + filename, e);
        }
        WebResource resource = client.resource(attachmentsUri);
        call(resource, "POST", MediaType.valueOf("multipart/form-data; boundary=" + boundary), body.toByteArray());
    }

    @Override
    public void addComment(ProgressMonitor pm, URI commentsUri, Comment comment) {
        String body = new JSONObject().put("body", comment.getBody()).toString();
        call(client.resource(commentsUri), "POST", MediaType.APPLICATION_JSON_TYPE, body.getBytes(StandardCharsets.UTF_8));
    }

    private static String call(WebResource resource, String method, MediaType type, byte[] body) {
        WebResource.Builder builder = resource.accept(MediaType.APPLICATION_JSON_TYPE)
                .header("X-Atlassian-Token", "nocheck");
        if (type != null) {
            builder = builder.type(type);
        }
        ClientResponse response = body == null ? builder.method(method, ClientResponse.class)
                : builder.method(method, ClientResponse.class, body);
        String text = response.hasEntity() ? response.getEntity(String.class) : "";
        // Any status of 300 or more becomes a plain RuntimeException with the body, where the
        // library throws its RestClientException.
        if (response.getStatus() >= 300) {
            throw new RuntimeException("JIRA answered " + response.getStatus() + " to " + method + " "
                    + resource.getURI() + ": " + text);
        }
        return text;
    }

    private static Object toJson(Object value) {
        if (value instanceof ComplexIssueInputFieldValue) {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Object> e : ((ComplexIssueInputFieldValue) value).getValuesMap().entrySet()) {
                o.put(e.getKey(), toJson(e.getValue()));
            }
            return o;
        }
        if (value instanceof Iterable<?>) {
            JSONArray a = new JSONArray();
            for (Object o : (Iterable<?>) value) {
                a.put(toJson(o));
            }
            return a;
        }
        return value;
    }
}
