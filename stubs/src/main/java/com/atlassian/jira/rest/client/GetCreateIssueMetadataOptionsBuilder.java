// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client;

public class GetCreateIssueMetadataOptionsBuilder {
    private String expand;

    public GetCreateIssueMetadataOptionsBuilder withExpandedIssueTypesFields() {
        expand = "projects.issuetypes.fields";
        return this;
    }

    public GetCreateIssueMetadataOptions build() {
        return new GetCreateIssueMetadataOptions(expand);
    }
}
