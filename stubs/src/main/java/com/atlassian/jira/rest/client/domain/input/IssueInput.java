// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.domain.input;

import java.util.Map;

/**
 * The fields of an issue to create, keyed by field id.
 */
public class IssueInput {
    private final Map<String, Object> fields;

    public IssueInput(Map<String, Object> fields) {
        this.fields = fields;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
