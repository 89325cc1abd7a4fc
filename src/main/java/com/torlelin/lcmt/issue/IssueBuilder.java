/*
 * Collects field values for a Jira issue in a map and turns them into a create request using the
 * server's create-issue metadata. Callers fill the map through the setters, then call
 * createIssueByKey or createIssue, which resolve the issue type's fields, route each key to a
 * standard setter or a custom-field conversion, create the issue, re-read it, and then add
 * attachments and comments, which need the created issue's URIs. Both create methods report
 * outcomes to the IssueMonitor instead of returning or throwing. The static helpers coerce
 * strings, JSON arrays and entities into the types the builder needs.
 */
package com.torlelin.lcmt.issue;

import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptions;
import com.atlassian.jira.rest.client.GetCreateIssueMetadataOptionsBuilder;
import com.atlassian.jira.rest.client.IdentifiableEntity;
import com.atlassian.jira.rest.client.IssueRestClient;
import com.atlassian.jira.rest.client.domain.BasicIssue;
import com.atlassian.jira.rest.client.domain.BasicIssueType;
import com.atlassian.jira.rest.client.domain.BasicProject;
import com.atlassian.jira.rest.client.domain.CimFieldInfo;
import com.atlassian.jira.rest.client.domain.CimIssueType;
import com.atlassian.jira.rest.client.domain.CimProject;
import com.atlassian.jira.rest.client.domain.Comment;
import com.atlassian.jira.rest.client.domain.Issue;
import com.atlassian.jira.rest.client.domain.IssueFieldId;
import com.atlassian.jira.rest.client.domain.input.ComplexIssueInputFieldValue;
import com.atlassian.jira.rest.client.domain.input.IssueInputBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.json.JSONArray;

public class IssueBuilder {
    /**
     * Keyed by field id or by "name." plus a display name; values stay raw until createIssue
     * converts them. The map is read twice per createIssue, once to build the request and once for
     * post-create fields, and is not synchronized.
     */
    private final Map<String, Object> fieldValues = new HashMap<String, Object>();
    private final IssueRestClient issueClient;

    public IssueBuilder(IssueRestClient issueClient) {
        this.issueClient = issueClient;
    }

    /**
     * A null or empty-string value clears the field instead of storing it, so createIssue never
     * sees the key; e.g. setFieldValue("description", "") removes any description set earlier.
     */
    public void setFieldValue(String fieldName, Object value) {
        if (value == null || "".equals(value)) {
            fieldValues.remove(fieldName);
        } else {
            fieldValues.put(fieldName, value);
        }
    }

    /**
     * If the current value is missing or not a Collection, it is replaced by a new LinkedList and
     * any scalar value is lost; e.g. after setFieldValue("labels", "a"), addToFieldValue("labels",
     * "b") leaves just ["b"].
     */
    public void addToFieldValue(String fieldName, Object value) {
        if (!(fieldValues.get(fieldName) instanceof Collection<?>)) {
            fieldValues.put(fieldName, new LinkedList<Object>());
        }
        ((Collection<Object>) fieldValues.get(fieldName)).add(value);
    }

    /**
     * Acts only when the stored value is a Collection; a scalar or missing value is left as it is.
     * One element equal to value is removed.
     */
    public void removeFromFieldValue(String fieldName, Object value) {
        if ((fieldValues.get(fieldName) instanceof Collection<?>)) {
            ((Collection<?>) fieldValues.get(fieldName)).remove(value);
        }
    }

    public Object getFieldValue(String fieldName) {
        return fieldValues.get(fieldName);
    }

    /**
     * Finds the project by key and the issue type by name in the expanded create metadata, then
     * passes the metadata objects to createIssue, which can then skip its own metadata request.
     * Every failure, including a missing project or type, ends in onResult(false, message) rather
     * than an exception.
     */
    public void createIssueByKey(@Nonnull final String projectKey, @Nonnull final String issueName, IssueMonitor issueMonitor) {
        CimProject myProject = null;
        CimIssueType issueType = null;
        try {
            GetCreateIssueMetadataOptionsBuilder builder = new GetCreateIssueMetadataOptionsBuilder();
            GetCreateIssueMetadataOptions withExpandedIssueTypesFields = builder.withExpandedIssueTypesFields().build();
            // The label lets a matching type exit both loops at once.
            OUTER:
            for (CimProject project : issueClient.getCreateIssueMetadata(withExpandedIssueTypesFields, issueMonitor)) {
                if (project.getKey().equals(projectKey)) {
                    myProject = project;
                    for (CimIssueType candidateType : project.getIssueTypes()) {
                        if (issueName.equals(candidateType.getName())) {
                            issueType = candidateType;
                            break OUTER;
                        }
                    }
                    // The project matched but has no type with this name; stop scanning projects
                    // and leave issueType null so the check below throws.
                    break;
                }
            }
            if (issueType == null) {
                throw new RuntimeException("Cannot get field metadata for issue type: " + issueName);
            }
            // myProject is non-null here, because issueType is only assigned inside the matching
            // project's branch.
            createIssue(myProject, issueType, issueMonitor);
        } catch (Exception e) {
            issueMonitor.onResult(false, e.getMessage());
        }
    }

    /**
     * Accepts metadata or basic types; for a basic type it fetches expanded metadata and matches
     * by project key and issue type id. Failures resolving metadata, creating the issue or
     * re-reading it end in onResult(false, message), while a failure on a single field only
     * produces a status message and the issue is still created.
     */
    public void createIssue(BasicProject project, BasicIssueType issueType, IssueMonitor issueMonitor) {
        try {
            CimIssueType metadataIssueType = null;
            // A CimIssueType already carries its field metadata, as when called from
            // createIssueByKey, so no extra request is made.
            if (issueType instanceof CimIssueType) {
                metadataIssueType = (CimIssueType) issueType;
            } else {
                GetCreateIssueMetadataOptionsBuilder builder = new GetCreateIssueMetadataOptionsBuilder();
                GetCreateIssueMetadataOptions withExpandedIssueTypesFields = builder.withExpandedIssueTypesFields().build();
                for (CimProject metadataProject : issueClient.getCreateIssueMetadata(withExpandedIssueTypesFields, issueMonitor)) {
                    if (metadataProject.getKey().equals(project.getKey())) {
                        for (CimIssueType candidateType : metadataProject.getIssueTypes()) {
                            if (candidateType.getId().equals(issueType.getId())) {
                                metadataIssueType = candidateType;
                                // This break leaves only the issue type loop; the project loop
                                // still runs over the remaining projects.
                                break;
                            }
                        }
                    }
                }
            }
            if (metadataIssueType == null) {
                throw new RuntimeException("Cannot get field metadata for issue type: " + issueType.getName());
            }
            // The request uses the caller's project and issue type; the metadata copy only serves
            // to resolve field ids and custom types.
            IssueInputBuilder builder = new IssueInputBuilder(project, issueType);
            for (Map.Entry<String, Object> fieldEntry : fieldValues.entrySet()) {
                try {
                    String customType = null;
                    // First the key is tried as a field id, e.g. "summary" or "customfield_10010".
                    CimFieldInfo fieldInfo = metadataIssueType.getFields().get(fieldEntry.getKey());
                    // Keys prefixed with "name." are looked up by the field's display name
                    if (fieldInfo == null && fieldEntry.getKey().startsWith("name.")) {
                        for (CimFieldInfo candidateField : metadataIssueType.getFields().values()) {
                            // Cuts off the five-character prefix; ".name" has the same length as
                            // "name.", so "name.Severity" is compared as "Severity".
                            if (candidateField.getName().equals(fieldEntry.getKey().substring(".name".length()))) {
                                fieldInfo = candidateField;
                                break;
                            }
                        }
                    }
                    if (fieldInfo == null) {
                        // Keys matching no field of this issue type are skipped here without a
                        // message; the post-create loop below still sees every key.
                        continue;
                    }
                    // Only custom fields carry a type string, which selects the conversion in
                    // convertFieldValue; standard fields leave it null.
                    if (fieldInfo.getSchema().isCustom()) {
                        customType = fieldInfo.getSchema().getCustom();
                    }
                    Object value = fieldEntry.getValue();
                    setBuilderFieldByName(builder, fieldInfo.getId(), customType, value);
                } catch (Exception ex) {
                    // A bad value for one field, such as a non-numeric priority string or an
                    // unsupported custom type, is reported and skipped so the other fields still
                    // reach the request.
                    issueMonitor.onStatus("Failed to set field: " + fieldEntry.getKey());
                }
            }
            // Creation returns only a basic issue, so the full issue is fetched to get its
            // comments and attachments URIs for the post-create step.
            BasicIssue createIssue = issueClient.createIssue(builder.build(), issueMonitor);
            Issue finalIssue = issueClient.getIssue(createIssue.getKey(), issueMonitor);
            issueMonitor.onIssueCreated(finalIssue);
            // Runs over every stored key, but only attachment, comment and created ids act; an
            // exception here, including the one for a created value, reaches the outer catch and
            // reports failure although the issue already exists.
            for (Map.Entry<String, Object> fieldEntry : fieldValues.entrySet()) {
                applyPostCreateField(issueClient, finalIssue, issueMonitor, fieldEntry.getKey(),
                        fieldEntry.getValue());
            }
            issueMonitor.onResult(true, null);
        } catch (Exception e) {
            issueMonitor.onResult(false, e.getMessage());
        }
    }

    /**
     * Matches fieldName against the standard field ids and performs the actions that need an
     * existing issue; unknown names and other standard fields are ignored.
     */
    private void applyPostCreateField(IssueRestClient issueClient, Issue issue,
                                      IssueMonitor issueMonitor, String fieldName, Object value) {
        IssueFieldId issueFieldId = null;
        // The loop has no break, so the last matching constant wins.
        for (IssueFieldId candidateId : IssueFieldId.values()) {
            if (candidateId.id.equals(fieldName)) {
                issueFieldId = candidateId;
            }
        }
        if (issueFieldId == null) {
            return;
        }
        switch (issueFieldId) {
            case ATTACHMENT_FIELD:
                // A String is split like other multi-value strings, e.g. "a.png;b.log" gives two
                // files; any other value must already be a Collection of File.
                Collection<File> files = toFileList(value);
                attachFiles(issueClient, issue, issueMonitor, files);
                break;
            case COMMENT_FIELD:
                // The value must be a String; anything else raises a ClassCastException that
                // reaches createIssue's outer catch.
                issueClient.addComment(issueMonitor, issue.getCommentsUri(),
                        Comment.valueOf((String) value));
                break;
            case CREATED_FIELD:
                throw new IllegalArgumentException("Value of "
                        + issueFieldId.id + " is set automatically.");
        }
    }

    /**
     * Each file is uploaded separately; a file that cannot be opened or sent gives a status
     * message and the rest are still tried.
     */
    private void attachFiles(IssueRestClient issueClient, Issue issue,
                             IssueMonitor issueMonitor, Collection<File> files) {
        for (File file : files) {
            try {
                issueClient.addAttachment(issueMonitor,
                        issue.getAttachmentsUri(), new FileInputStream(file),
                        file.getName());
                issueMonitor.onStatus(file.getName()
                        + " successfully attached");
            } catch (Exception e) {
                issueMonitor.onStatus("Failed to attach: " + file.getName());
            }
        }
    }

    private Collection<File> toFileList(Object value) {
        if (value instanceof String) {
            Iterable<String> strings = toStringIterable(value);
            List<File> files = new LinkedList<File>();
            for (String string : strings) {
                files.add(new File(string));
            }
            return files;
        }
        return (Collection<File>) value;
    }

    /**
     * Maps a standard field id to the builder's typed setter, converting the raw value with the
     * static helpers. Ids with no case here, such as attachment or comment, are ignored; those two
     * are applied after creation.
     */
    private static void setBuilderField(
            @Nonnull IssueInputBuilder builder, @Nonnull IssueFieldId fieldId,
            @Nonnull Object value) {
        switch (fieldId) {
            case AFFECTS_VERSIONS_FIELD:
                builder.setAffectedVersionsNames(toStringIterable(value));
                break;
            case ASSIGNEE_FIELD:
                builder.setAssigneeName((String) value);
                break;
            case COMPONENTS_FIELD:
                builder.setComponentsNames(toStringIterable(value));
                break;
            case DESCRIPTION_FIELD:
                builder.setDescription((String) value);
                break;
            case DUE_DATE_FIELD:
                builder.setDueDate(toDateTime(value));
                break;
            case FIX_VERSIONS_FIELD:
                builder.setFixVersionsNames(toStringIterable(value));
                break;
            case ISSUE_TYPE_FIELD:
                builder.setIssueTypeId(toLong(value));
                break;
            case LABELS_FIELD:
                // Labels are set as a raw field value under the field id, holding the list of
                // names.
                builder.setFieldValue(fieldId.id, toStringIterable(value));
                break;
            case PRIORITY_FIELD:
                builder.setPriorityId(toLong(value));
                break;
            case PROJECT_FIELD:
                builder.setProjectKey((String) value);
                break;
            case SUMMARY_FIELD:
                builder.setSummary((String) value);
                break;
            case REPORTER_FIELD:
                builder.setReporterName((String) value);
                break;
            case CREATED_FIELD:
                throw new IllegalArgumentException("Value of "
                        + fieldId.id + " is set automatically.");
        }
    }

    /**
     * Standard ids take precedence; only ids outside IssueFieldId use the custom type. An unknown
     * id without a custom type throws, which createIssue reports as a failed field.
     */
    private static void setBuilderFieldByName(IssueInputBuilder builder,
                                              String fieldId, String type, Object value) {
        for (IssueFieldId issueFieldId : IssueFieldId.values()) {
            if (issueFieldId.id.equals(fieldId)) {
                setBuilderField(builder, issueFieldId, value);
                return;
            }
        }
        if (type != null) {
            // A String is not an Iterable, so a semicolon list stays one value here; only real
            // collections convert element by element, e.g. a list ["A", "B"] for a multiselect
            // gives two {"value": ...} entries.
            if (!(value instanceof Iterable<?>)) {
                builder.setFieldValue(fieldId, convertFieldValue(value, type));
            } else {
                LinkedList<Object> values = new LinkedList<Object>();
                for (Object object : (Iterable<?>) value) {
                    values.add(convertFieldValue(object, type));
                }
                builder.setFieldValue(fieldId, values);
            }
        } else {
            throw new RuntimeException("Unknown field ID: " + fieldId);
        }
    }

    @Nonnull
    public static Long toLong(Object o) {
        if ((o instanceof IdentifiableEntity<?>)
                && ((IdentifiableEntity<?>) o).getId() instanceof Long) {
            return ((Long) ((IdentifiableEntity<?>) o).getId());
        }
        return (Long) (o instanceof String ? Long.valueOf((String) o) : o);
    }

    /**
     * A plain cast: only DateTime values pass, and strings are not parsed.
     */
    public static DateTime toDateTime(Object o) {
        return (DateTime) o;
    }

    /**
     * A String starting with "[" is parsed as a JSON array of strings, any other String is split
     * on ";", and any other object is cast to Iterable<String> and returned as is.
     */
    public static Iterable<String> toStringIterable(Object o) {
        Iterable<String> names;
        if (o instanceof String) {
            String value = (String) o;
            if (value.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(value);
                ArrayList<String> arrayList = new ArrayList<String>(
                        jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrayList.add(i, jsonArray.getString(i));
                }
                names = arrayList;
            } else {
                // Split on semicolons that are not preceded by a slash
                names = Arrays.asList(((String) o).split("(?<!\\/);"));
            }
        } else {
            names = (Iterable<String>) o;
        }
        return names;
    }

    /**
     * A list of device ids or other names given as a JSON array, a ";"-separated string or an Iterable.
     */
    public static List<String> toStringList(Object o) {
        // Copies into a new ArrayList, so callers get a modifiable list even when the source was a
        // fixed-size view.
        List<String> list = new ArrayList<String>();
        for (String s : toStringIterable(o)) {
            list.add(s);
        }
        return list;
    }

    /**
     * Wraps a raw value in the JSON shape a custom field type expects: {"id"} or {"key"} for
     * project pickers, {"value"} for option fields, {"name"} for version, user, group and URL
     * fields. Text, number and label types pass through unchanged, and any other type throws
     * IllegalArgumentException.
     */
    public static Object convertFieldValue(Object o, String type) {
        switch (type) {
            case "com.atlassian.jira.plugin.system.customfieldtypes:projectpicker":
                if (o instanceof Number) {
                    // A number is taken as a project id and sent as its string form, e.g. 10000
                    // gives {"id": "10000"}; any other value is sent as a project key.
                    return ComplexIssueInputFieldValue.with("id", String.valueOf(o));
                } else {
                    return ComplexIssueInputFieldValue.with("key", o);
                }
            case "com.atlassian.jira.plugin.system.customfieldtypes:multiselect":
            case "com.atlassian.jira.plugin.system.customfieldtypes:select":
            case "com.atlassian.jira.plugin.system.customfieldtypes:selectlist":
            case "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons":
            case "com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes":
                return ComplexIssueInputFieldValue.with("value", o);
            case "com.atlassian.jira.plugin.system.customfieldtypes:multiversion":
            case "com.atlassian.jira.plugin.system.customfieldtypes:singleversionpicker":
            case "com.atlassian.jira.plugin.system.customfieldtypes:version":
            case "com.atlassian.jira.plugin.system.customfieldtypes:versionpicker":
            case "com.atlassian.jira.plugin.system.customfieldtypes:grouppicker":
            case "com.atlassian.jira.plugin.system.customfieldtypes:userpicker":
            case "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker":
            case "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker":
            case "com.atlassian.jira.plugin.system.customfieldtypes:url":
                return ComplexIssueInputFieldValue.with("name", o);
            case "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect":
            case "com.atlassian.jira.plugin.system.customfieldtypes:datepicker":
            case "com.atlassian.jira.plugin.system.customfieldtypes:datetime":
                throw new IllegalArgumentException("Custom Field Type " + type + " is not supported");
            case "com.atlassian.jira.plugin.system.customfieldtypes:number":
            case "com.atlassian.jira.plugin.system.customfieldtypes:textarea":
            case "com.atlassian.jira.plugin.system.customfieldtypes:text":
            case "com.atlassian.jira.plugin.system.customfieldtypes:freetext":
            case "com.atlassian.jira.plugin.system.customfieldtypes:labels":
                return o;
            case "com.pyxis.greenhopper.jira:gh-epic-status":
            case "com.pyxis.greenhopper.jira:gh-epic-color":
            case "com.pyxis.greenhopper.jira:gh-epic-link":
            case "com.pyxis.greenhopper.jira:gh-epic-label":
            case "com.pyxis.greenhopper.jira:gh-global-rank":
            case "com.pyxis.greenhopper.jira:gh-sprint":
                // The gh- field types are passed through without wrapping.
                return o;
            default:
                throw new IllegalArgumentException("Unknown Custom Type: " + type);
        }
    }
}
