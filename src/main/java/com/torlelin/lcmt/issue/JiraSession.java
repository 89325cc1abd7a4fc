/*
 * Builds one authenticated HTTP client for a Jira server and the typed REST clients that share it,
 * exposed through the JiraRestClient interface. The constructor derives the REST base URI and
 * path, applies optional proxy settings and credentials from ActivationRequest, lets the
 * authentication handler configure the client config, then creates the client with timeouts from
 * AppConfiguration. Every sub-client uses that single client, so all their requests go through the
 * resource configuration in AuthenticatedApacheClient.
 */
package com.torlelin.lcmt.issue;

import com.atlassian.jira.rest.client.AuthenticationHandler;
import com.atlassian.jira.rest.client.ComponentRestClient;
import com.atlassian.jira.rest.client.IssueRestClient;
import com.atlassian.jira.rest.client.JiraRestClient;
import com.atlassian.jira.rest.client.MetadataRestClient;
import com.atlassian.jira.rest.client.ProjectRestClient;
import com.atlassian.jira.rest.client.SearchRestClient;
import com.atlassian.jira.rest.client.SessionRestClient;
import com.atlassian.jira.rest.client.UserRestClient;
import com.atlassian.jira.rest.client.VersionRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyComponentRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyIssueRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyMetadataRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyProjectRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseySearchRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseySessionRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyUserRestClient;
import com.atlassian.jira.rest.client.internal.jersey.JerseyVersionRestClient;
import com.torlelin.imagestudio.ActivationRequest;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;
import com.sun.jersey.client.apache.config.DefaultApacheHttpClientConfig;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.log4j.Logger;

public class JiraSession implements JiraRestClient {
    private final URI baseUri;
    private final String basePath;
    private final IssueRestClient issueClient;
    private final SessionRestClient sessionClient;
    private final UserRestClient userClient;
    private final ProjectRestClient projectClient;
    private final ComponentRestClient componentClient;
    private final MetadataRestClient metadataClient;
    private final SearchRestClient searchClient;
    private final VersionRestClient versionClient;
    private final ApacheHttpClient client;
    private final static Logger log = Logger.getLogger(JiraSession.class);

    public JiraSession(URI serverUri, AuthenticationHandler authenticationHandler) {
        log.debug("JIRA: Server URI: " + serverUri);
        // Appends the API root to the server URI, so a server path of /jira gives
        // /jira/rest/api/latest; the session client below still receives the plain server URI.
        this.baseUri = UriBuilder.fromUri(serverUri).path("/rest/api/latest").build();
        log.debug("JIRA: Base URI: " + baseUri);
        String basePath = serverUri.getPath();
        // Drops one trailing slash so the stored path can be joined with paths starting with "/":
        // "/jira/" becomes "/jira", and a root path "/" becomes "".
        if (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        this.basePath = basePath;
        DefaultApacheHttpClientConfig cc = new DefaultApacheHttpClientConfig();
        ActivationRequest ar = new ActivationRequest();
        // Proxy settings are loaded anew for each session; when the proxy is not enabled, the
        // config gets no proxy properties.
        ar.load();
        if (ar.isEnabled()) {
            log.debug("JIRA: Proxy enabled");
            cc.getProperties().put(
                    "com.sun.jersey.impl.client.httpclient.proxyURI",
                    ar.getProxyUri());
            log.debug("JIRA: Proxy server was set to : " + ar.getProxyUri());
            // Proxy credentials are set only for a non-empty username, bound to the proxy's host
            // and port with a null realm.
            if (ar.getUsername() != null && !ar.getUsername().isEmpty()) {
                cc.getState().setProxyCredentials(null, ar.getHost(),
                        ar.getPort(), ar.getUsername(), ar.getPassword());
                log.debug("JIRA: Proxy server credentials was set to : " + ar.getProxyUri());

            }
        }

        // Must run before createHandler, because the handler is built from this config;
        // per-resource configuration happens later in AuthenticatedApacheClient.
        authenticationHandler.configure(cc);
        ApacheHttpClientHandler clientHandler = createHandler(cc);
        // The client receives this session while its sub-client fields are still unassigned.
        this.client = new AuthenticatedApacheClient(this, clientHandler, authenticationHandler);
        // Jersey reads these timeout values as milliseconds.
        this.client.setReadTimeout(AppConfiguration.getInstance().getInteger(ProjectProperty.JIRA_READ_TIMEOUT));
        this.client.setConnectTimeout(AppConfiguration.getInstance().getInteger(ProjectProperty.JIRA_CONNECT_TIMEOUT));

        // Metadata and session clients are created first because the issue client takes both as
        // constructor arguments.
        this.metadataClient = new JerseyMetadataRestClient(baseUri, client);
        this.sessionClient = new JerseySessionRestClient(client, serverUri);
        this.issueClient = new JerseyIssueRestClient(baseUri, client, sessionClient, metadataClient);
        this.userClient = new JerseyUserRestClient(baseUri, client);
        this.projectClient = new JerseyProjectRestClient(baseUri, client);
        this.componentClient = new JerseyComponentRestClient(baseUri, client);
        this.searchClient = new JerseySearchRestClient(baseUri, client);
        this.versionClient = new JerseyVersionRestClient(baseUri, client);
    }

    public ApacheHttpClient getClient() {
        return client;
    }

    public URI getBaseUri() {
        return baseUri;
    }

    public String getBasePath() {
        return basePath;
    }

    public IssueRestClient getIssueClient() {
        return issueClient;
    }

    public SessionRestClient getSessionClient() {
        return sessionClient;
    }

    public UserRestClient getUserClient() {
        return userClient;
    }

    public ProjectRestClient getProjectClient() {
        return projectClient;
    }

    public ComponentRestClient getComponentClient() {
        return componentClient;
    }

    public MetadataRestClient getMetadataClient() {
        return metadataClient;
    }

    public SearchRestClient getSearchClient() {
        return searchClient;
    }

    public VersionRestClient getVersionRestClient() {
        return versionClient;
    }

    /**
     * A multi-threaded connection manager lets the one shared HttpClient serve concurrent requests
     * from all the sub-clients.
     */
    private static ApacheHttpClientHandler createHandler(
            DefaultApacheHttpClientConfig cc) {
        MultiThreadedHttpConnectionManager conMgr = new MultiThreadedHttpConnectionManager();
        HttpClient hc = new HttpClient(conMgr);
        return new ApacheHttpClientHandler(hc, cc);
    }
}
