// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client;

public interface IdentifiableEntity<T> {
    T getId();
}
