// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.filter.Filterable;
import com.sun.jersey.client.apache.config.ApacheHttpClientConfig;

public interface AuthenticationHandler {
    void configure(ApacheHttpClientConfig config);

    void configure(Filterable filterable, Client client);
}
