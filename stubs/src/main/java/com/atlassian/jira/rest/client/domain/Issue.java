// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;

/**
 * A created issue; attachments and comments are posted under its own URI.
 */
public class Issue extends BasicIssue {

    public Issue(URI self, String key) {
        super(self, key);
    }

    public URI getAttachmentsUri() {
        return URI.create(getSelf() + "/attachments");
    }

    public URI getCommentsUri() {
        return URI.create(getSelf() + "/comment");
    }
}
