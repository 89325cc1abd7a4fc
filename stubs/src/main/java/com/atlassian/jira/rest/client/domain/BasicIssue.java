// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;

public class BasicIssue {
    private final URI self;
    private final String key;

    public BasicIssue(URI self, String key) {
        this.self = self;
        this.key = key;
    }

    public URI getSelf() {
        return self;
    }

    public String getKey() {
        return key;
    }
}
