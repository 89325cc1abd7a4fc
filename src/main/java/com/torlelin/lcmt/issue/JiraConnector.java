/*
 * Bug-tool adapter that connects to a JIRA server through its REST client and creates issues from
 * property maps. doConnect builds the session and loads the create-issue metadata under a key made
 * of URL and user name. It then starts a background thread that caches project and issue-type
 * icons. updateOrCreateEntity copies "field."-prefixed properties into an IssueBuilder, checks
 * project, issue type and the optional PDF report, and submits the issue with a callback that
 * fills a two-slot result array. loadResource and fetchResource share a map cache guarded by this
 * object's monitor.
 */
package com.torlelin.lcmt.issue;

import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptions;
import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptionsBuilder;
import com.atlassian.jira.rest.client.NullProgressMonitor;
import com.atlassian.jira.rest.client.auth.BasicHttpAuthenticationHandler;
import com.atlassian.jira.rest.client.domain.CimProject;
import com.atlassian.jira.rest.client.domain.IssueFieldId;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagecache.SvgRenderer;
import com.torlelin.lcmt.bugtool.BugTool;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.ServerConfig;
import com.torlelin.lcmt.connect.SslSetup;
import com.torlelin.lcmt.connect.tools.SecondaryLoginController;
import com.torlelin.lcmt.ui.form.dialog.BusyIndicator;
import com.sun.jersey.api.client.ClientResponse;

import java.io.File;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.ws.rs.core.MediaType;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JiraConnector extends BugTool {

    /**
     * Null means not connected; getConnectionState, the connect-failure path and doDisconnect all
     * rely on that.
     */
    JiraSession     session;

    private IssueBuilder issueBuilder;
    static final Logger log = Logger.getLogger(JiraConnector.class);
    /**
     * Keys are image URIs or the session key string; values are decoded images or the create-issue
     * metadata. Access is synchronized on this, because IconCacheThread fills the map while other
     * callers read it.
     */
    private final Map<Object,Object> resourceCache = new HashMap<Object, Object>();

    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * Set in doConnect to the server URL, a colon and the user name, and used as the cache key for
     * the metadata.
     */
    private String sessionKey;

    @Override
    public String getToolName() {
        return "JIRA";
    }

    @Override
    public String getVendorName() {
        return "Atlassian";
    }

    @Override
    @SneakyThrows
    public void doConnect(ServerConfig cfg) {
        try {
            // This is a substring test, so any URL containing "https" anywhere installs the
            // default SSL setup.
            if (cfg.getUrl().contains("https"))
                SslSetup.installDefaultSsl();
            session = new JiraSession(new URI(cfg.getUrl()),
                    new BasicHttpAuthenticationHandler(cfg.getUserName(), cfg.getPassword()));
            GetCreateIssueMetadataOptions options = new GetCreateIssueMetadataOptionsBuilder()
                    .withExpandedIssueTypesFields()
                    .build();
            sessionKey = cfg.getUrl() + ":" + cfg.getUserName();
            log.debug("JIRA: Current session is: " + sessionKey);
            // The metadata is fetched synchronously here, so connection and authentication errors
            // reach the catch below; loadResource caches the result under sessionKey.
            final Iterable<CimProject> projects = loadResource(sessionKey);

            // Icons load on a separate thread, so connecting does not wait for image downloads.
            new IconCacheThread(this, projects).start();

        } catch (Exception e1) {
            synchronized (this) {
                // If the failure came before sessionKey was assigned, the key left by an earlier
                // connection is removed. Clearing session makes the state read IDLE again.
                resourceCache.remove(sessionKey);
            }
            log.error("JIRA: Connection error ", e1);
            session = null;
            throw e1;
        }
        // Reached only on success, since the catch rethrows.
        createIssueBuilder();
    }

    @Override
    public void doDisconnect() {

        synchronized (this) {
            // Only the metadata entry is removed; cached images stay in the map.
            resourceCache.remove(sessionKey);
        }
        session = null;
    }

    @Override
    @SneakyThrows
    public String updateOrCreateEntity(Map<String, String> entity, String baseOutputFolder) {

        String operation = entity.get("operation");
        // Only "create_issue" is accepted; a missing or different operation throws before any
        // network call.
        if (operation == null) {
            throw new Exception("operation property must be specified.");
        } else if (!operation.equals("create_issue")) {
            log.error(getToolName() + ": Currently only 'create_issue' operation is supported for this tool.");
            throw new Exception("Currently only 'create_issue' operation is supported for this tool.");
        }
        log.info(getToolName() + ": Creating issue...");
        // IssueCreationCallback fills slot 0 with the issue key or slot 1 with an error message.
        final String result[] = new String[2];
        IssueBuilder builder =
                new IssueBuilder(session.getIssueClient());
        for (Map.Entry<String, String> kv : entity.entrySet()) {
            // A key such as "field.summary" sets field "summary" on the builder; other keys are
            // left for the checks below and for the callback.
            if (kv.getKey().toString().startsWith("field.")) {
                String fieldId = kv.getKey().toString().substring("field.".length());
                String fieldValue = kv.getValue().toString();
                builder.setFieldValue(fieldId, fieldValue);
                log.info(getToolName() + ": Set " + fieldId + ": \"" + fieldValue + "\"");

            }
        }
        File reportFile = new File(baseOutputFolder,"index.pdf");
        // The report is included unless include.report is exactly "false", so a missing property
        // means include. The absolute path is then stored in the map, which tells the callback to
        // attach it.
        if (!"false".equals(entity.get("include.report"))) {
            if (!reportFile.isFile()) {
                String error = "Could not find index.pdf file. You must use PDF reporter to attach it to external tool.";
                log.error(getToolName() + ": " + error);
                throw new Exception(error);
            }
            entity.put("report.path",reportFile.getAbsolutePath());
        }
        // Project and issue type are read under the REST field ids themselves, not from "field."
        // entries; null and empty strings both count as missing.
        String project = entity.get(IssueFieldId.PROJECT_FIELD.id);
        String issueType = entity.get(IssueFieldId.ISSUE_TYPE_FIELD.id);
        if (StringUtils.isEmpty(project) || StringUtils.isEmpty(issueType))
            throw new IllegalArgumentException(
                    IssueFieldId.PROJECT_FIELD.id + " or " +
                            IssueFieldId.ISSUE_TYPE_FIELD.id + " properties are missing.");
        log.info(getToolName() + ": Submitting issue of type " + issueType + " to project " + project + "...");
        builder.createIssueByKey(project,
                issueType,
                new IssueCreationCallback(this, entity, reportFile, result));
        // A key in slot 0 means success; otherwise the text in slot 1 becomes the exception
        // message.
        if (result[0] != null)
            return result[0];
        else
            throw new InternalException(null, result[1], InternalException.OPERATION_FAILURE);
    }

    @Override
    public SecondaryLoginController getSecondaryLoginController(BusyIndicator busyIndicator) {
        return null;
    }

    @Override
    public ConnectionState getConnectionState() {
        return session != null ? ConnectionState.CONNECTED : ConnectionState.IDLE;
    }

    public JiraSession getSession() {
        return session;
    }

    public IssueBuilder getIssueBuilder() {
        return issueBuilder;
    }

    /**
     * Needs a connected session, because it calls session directly.
     */
    public void createIssueBuilder() {
        this.issueBuilder = new IssueBuilder(session.getIssueClient());
    }

    /**
     * The monitor is held only for the map lookup, not during the fetch, so slow downloads do not
     * block other cache users. The return type is an unchecked cast chosen by the caller.
     */
    @SuppressWarnings("unchecked")
    public <T> T loadResource(Object key) {
    Object resource;
    synchronized (this) {
            resource = resourceCache.get(key);
        }
        if (resource == null) {
            resource = fetchResource(key);
            log.debug("Resource: " + key + " successfully cached");
        }
        return (T)resource;
    }

    /*
        A URI key is downloaded and decoded into an image (SVG is rendered,
        PNG, WBMP, GIF and BMP are read directly); the session key loads the
        create-issue metadata. Non-null results are cached.
     */
    @SneakyThrows
    private Object fetchResource(Object key) {
        Object resource;
        resource = null;
        if (key instanceof URI) {
            URI resourceUrl = (URI)key;
            ClientResponse response = getSession().getClient()
                    .resource(resourceUrl).get(ClientResponse.class);
            MediaType mt = response.getType();
            switch (mt.getType()) {
                case "image":
                    // Any subtype containing "svg", such as svg+xml, is read fully as text in the
                    // platform default charset and then rendered.
                    if (mt.getSubtype().contains("svg")) {
                        StringWriter writer = new StringWriter();
                        IOUtils.copy(response.getEntityInputStream(), writer, Charset.defaultCharset());
                        resource = SvgRenderer.renderSvg(
                                writer.toString(), null);
                    } else if (mt.getSubtype().matches("png|x-png|vnd.wap.wbmp|gif|bmp")){
                        resource = ImageIO.read(response.getEntityInputStream());
                    }

                    break;
                default:
                    break;
            }
        } else if (sessionKey.equals(key)){
            GetCreateIssueMetadataOptions options = new GetCreateIssueMetadataOptionsBuilder()
                    .withExpandedIssueTypesFields()
                    .build();
            resource = session.getIssueClient().getCreateIssueMetadata(options, new NullProgressMonitor());
        }
        // A null result is not stored, so an unsupported image type is downloaded again on every
        // request.
        if (resource != null)
        synchronized (this) {
            resourceCache.put(key, resource);
        }
        return resource;
    }



}
