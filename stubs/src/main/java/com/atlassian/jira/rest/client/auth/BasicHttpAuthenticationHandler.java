// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.auth;

import com.atlassian.jira.rest.client.AuthenticationHandler;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.filter.Filterable;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;

/**
 * Sends the user name and password as HTTP basic authentication on every request of a resource.
 */
public class BasicHttpAuthenticationHandler implements AuthenticationHandler {
    private final String username;
    private final String password;

    public BasicHttpAuthenticationHandler(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void configure(ApacheHttpClientConfig config) {
        // the credentials go on each resource as a filter (see below)
    }

    @Override
    public void configure(Filterable filterable, Client client) {
        filterable.addFilter(new HTTPBasicAuthFilter(username, password));
    }
}
