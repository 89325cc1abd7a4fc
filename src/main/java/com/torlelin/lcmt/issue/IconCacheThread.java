/*
 * Warms the connector's resource cache on a background thread. For each project it loads the 16x16
 * avatar and then the icon of every issue type through loadResource, so later lookups are served
 * from the cache. A failure on any single image is logged as a warning and the loop moves on to
 * the next one.
 */
package com.torlelin.lcmt.issue;

import com.atlassian.jira.rest.client.domain.CimIssueType;
import com.atlassian.jira.rest.client.domain.CimProject;

class IconCacheThread extends Thread {
        final Iterable<CimProject> projects;
        final JiraConnector connector;

        IconCacheThread(JiraConnector connector, Iterable<CimProject> projects) {
            this.connector = connector;
            this.projects = projects;
        }

        @Override
        public void run() {
            for (CimProject project : projects) {
                try {
                    connector.loadResource(project.getAvatarUris().get("16x16"));
                } catch (Exception e) {
                    JiraConnector.log.warn("Could not cache avatar for project " + project.getName(), e);
                }
                for (CimIssueType issueType : project.getIssueTypes()) {
                    try {
                        connector.loadResource(issueType.getIconUri());
                    } catch (Exception e) {
                        JiraConnector.log.warn("Could not cache icon for issue type " + issueType.getName(), e);
                    }
                }
            }
        }
    }
