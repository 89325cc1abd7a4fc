// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.domain;

public class CimFieldInfo {
    private final String id;
    private final String name;
    private final FieldSchema schema;

    public CimFieldInfo(String id, String name, FieldSchema schema) {
        this.id = id;
        this.name = name;
        this.schema = schema;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public FieldSchema getSchema() {
        return schema;
    }
}
