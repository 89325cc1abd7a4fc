// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.domain;

public class Comment {
    private final String body;

    private Comment(String body) {
        this.body = body;
    }

    public static Comment valueOf(String body) {
        return new Comment(body);
    }

    public String getBody() {
        return body;
    }
}
