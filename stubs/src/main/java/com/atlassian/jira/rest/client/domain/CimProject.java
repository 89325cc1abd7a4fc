// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;
import java.util.Map;

/**
 * A project of the create-issue metadata, with the issue types that can be created in it.
 */
public class CimProject extends BasicProject {
    private final Map<String, URI> avatarUris;
    private final Iterable<CimIssueType> issueTypes;

    public CimProject(String key, String name, Map<String, URI> avatarUris, Iterable<CimIssueType> issueTypes) {
        super(key, name);
        this.avatarUris = avatarUris;
        this.issueTypes = issueTypes;
    }

    public Map<String, URI> getAvatarUris() {
        return avatarUris;
    }

    public Iterable<CimIssueType> getIssueTypes() {
        return issueTypes;
    }
}
