// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;
import java.util.Map;

/**
 * An issue type of the create-issue metadata with its fields, keyed by field id.
 */
public class CimIssueType extends BasicIssueType {
    private final URI iconUri;
    private final Map<String, CimFieldInfo> fields;

    public CimIssueType(Long id, String name, URI iconUri, Map<String, CimFieldInfo> fields) {
        super(id, name);
        this.iconUri = iconUri;
        this.fields = fields;
    }

    public URI getIconUri() {
        return iconUri;
    }

    public Map<String, CimFieldInfo> getFields() {
        return fields;
    }
}
