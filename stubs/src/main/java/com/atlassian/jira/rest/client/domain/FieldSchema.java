// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.domain;

/**
 * Schema of a field; custom fields name their custom type.
 */
public class FieldSchema {
    private final String type;
    private final String custom;

    public FieldSchema(String type, String custom) {
        this.type = type;
        this.custom = custom;
    }

    public String getType() {
        return type;
    }

    public String getCustom() {
        return custom;
    }

    public boolean isCustom() {
        return custom != null;
    }
}
