// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client;

/**
 * Query of GET issue/createmeta: the expand parameter.
 */
public class GetCreateIssueMetadataOptions {
    public final String expand;

    public GetCreateIssueMetadataOptions(String expand) {
        this.expand = expand;
    }
}
