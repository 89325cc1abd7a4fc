// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.internal.jersey;

import com.atlassian.jira.rest.client.ComponentRestClient;
import com.sun.jersey.api.client.Client;

import java.net.URI;

public class JerseyComponentRestClient implements ComponentRestClient {
    /**
     * Both arguments are ignored here; the library's class keeps them for its calls.
     */
    public JerseyComponentRestClient(URI baseUri, Client client) {
    }
}
