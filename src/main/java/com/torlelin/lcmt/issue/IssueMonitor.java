/*
 * Progress monitor that is also told of created issues, status text and the final result.
 */
package com.torlelin.lcmt.issue;

import com.atlassian.jira.rest.client.ProgressMonitor;
import com.atlassian.jira.rest.client.domain.Issue;

public interface IssueMonitor extends ProgressMonitor {

	void onIssueCreated(Issue createdIssue);

	void onStatus(String status);

	void onResult(boolean indefinite, String msg);

}
