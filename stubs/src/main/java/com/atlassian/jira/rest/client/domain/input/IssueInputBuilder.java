// Stand-in for the JIRA REST Java client (not served by any registry): only the members the project calls.
package com.atlassian.jira.rest.client.domain.input;

import com.atlassian.jira.rest.client.domain.BasicIssueType;
import com.atlassian.jira.rest.client.domain.BasicProject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Builds the fields of an issue to create in the shapes JIRA's REST API takes them.
 */
public class IssueInputBuilder {
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public IssueInputBuilder(BasicProject project, BasicIssueType issueType) {
        setProjectKey(project.getKey());
        setIssueTypeId(issueType.getId());
    }

    public IssueInputBuilder setFieldValue(String id, Object value) {
        fields.put(id, value);
        return this;
    }

    public IssueInputBuilder setProjectKey(String key) {
        return setFieldValue("project", ComplexIssueInputFieldValue.with("key", key));
    }

    public IssueInputBuilder setIssueTypeId(Long id) {
        return setFieldValue("issuetype", ComplexIssueInputFieldValue.with("id", String.valueOf(id)));
    }

    public IssueInputBuilder setSummary(String summary) {
        return setFieldValue("summary", summary);
    }

    public IssueInputBuilder setDescription(String description) {
        return setFieldValue("description", description);
    }

    public IssueInputBuilder setAssigneeName(String name) {
        return setFieldValue("assignee", ComplexIssueInputFieldValue.with("name", name));
    }

    public IssueInputBuilder setReporterName(String name) {
        return setFieldValue("reporter", ComplexIssueInputFieldValue.with("name", name));
    }

    public IssueInputBuilder setPriorityId(Long id) {
        return setFieldValue("priority", ComplexIssueInputFieldValue.with("id", String.valueOf(id)));
    }

    public IssueInputBuilder setDueDate(DateTime date) {
        return setFieldValue("duedate", date.toString("yyyy-MM-dd"));
    }

    public IssueInputBuilder setAffectedVersionsNames(Iterable<String> names) {
        return setFieldValue("versions", named(names));
    }

    public IssueInputBuilder setFixVersionsNames(Iterable<String> names) {
        return setFieldValue("fixVersions", named(names));
    }

    public IssueInputBuilder setComponentsNames(Iterable<String> names) {
        return setFieldValue("components", named(names));
    }

    private static List<ComplexIssueInputFieldValue> named(Iterable<String> names) {
        List<ComplexIssueInputFieldValue> values = new ArrayList<>();
        for (String name : names) {
            values.add(ComplexIssueInputFieldValue.with("name", name));
        }
        return values;
    }

    public IssueInput build() {
        return new IssueInput(fields);
    }
}
