/*
 * Wraps the Jersey Apache HTTP client so that each web or view resource it creates, synchronous or
 * asynchronous, is passed to the authentication handler before being returned. Callers therefore
 * never build a request on a resource that missed this configuration step.
 */
package com.torlelin.lcmt.issue;

import com.atlassian.jira.rest.client.AuthenticationHandler;
import com.sun.jersey.api.client.AsyncViewResource;
import com.sun.jersey.api.client.AsyncWebResource;
import com.sun.jersey.api.client.ViewResource;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.client.apache.ApacheHttpClient;
import com.sun.jersey.client.apache.ApacheHttpClientHandler;

import java.net.URI;

class AuthenticatedApacheClient extends ApacheHttpClient {
    final AuthenticationHandler authenticationHandler;
    /**
     * Reference to the session that constructs this client; it is set once and not reassigned.
     */
    final JiraSession jiraClient;

    AuthenticatedApacheClient(JiraSession jiraClient, ApacheHttpClientHandler chc, AuthenticationHandler ah) {
        super(chc);
        this.jiraClient = jiraClient;
        this.authenticationHandler = ah;
    }

    @Override
    public WebResource resource(URI u) {
        WebResource r = super.resource(u);
        // Configuration happens right after creation and before the return, so no resource from
        // this client reaches a caller unconfigured.
        authenticationHandler.configure(r, this);
        return r;
    }

    @Override
    public AsyncWebResource asyncResource(URI u) {
        AsyncWebResource r = super.asyncResource(u);
        authenticationHandler.configure(r, this);
        return r;
    }

    @Override
    public ViewResource viewResource(URI u) {
        ViewResource r = super.viewResource(u);
        authenticationHandler.configure(r, this);
        return r;
    }

    @Override
    public AsyncViewResource asyncViewResource(URI u) {
        AsyncViewResource r = super.asyncViewResource(u);
        authenticationHandler.configure(r, this);
        return r;
    }
}
