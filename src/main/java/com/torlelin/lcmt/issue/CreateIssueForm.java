package com.torlelin.lcmt.issue;

import com.atlassian.jira.rest.client.domain.BasicIssue;
import com.atlassian.jira.rest.client.domain.CimFieldInfo;
import com.atlassian.jira.rest.client.domain.CimIssueType;
import com.atlassian.jira.rest.client.domain.CimProject;
import com.atlassian.jira.rest.client.domain.Issue;
import com.atlassian.jira.rest.client.domain.IssueFieldId;
import com.torlelin.lcmt.form.ChangeResult;
import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldSize;
import com.torlelin.lcmt.form.FieldType;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.lcmt.form.ListItem;
import com.torlelin.lcmt.ui.form.dialog.BusyIndicator;
import com.torlelin.utils.Reporter;

import java.awt.Image;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * The JIRA "Create Issue" form: project and issue type from the create-issue metadata, then the
 * fields of that issue type (labels as tags, attachments as a file drop); Submit creates the issue.
 */
public class CreateIssueForm implements ActivationRequest {
    /**
     * Ids of the two selection fields; the field loop in getFields skips them because they are
     * placed first.
     */
    private static final String PROJECT = IssueFieldId.PROJECT_FIELD.id, ISSUE_TYPE = IssueFieldId.ISSUE_TYPE_FIELD.id;

    private final JiraConnector connector;
    private final BusyIndicator view;
    private IssueBuilder builder;
    private CimProject project;
    private CimIssueType issueType;
    /**
     * Attachments are kept here rather than in the builder, in drop order, and a file dropped
     * twice is kept once.
     */
    private final Set<File> files = new LinkedHashSet<>();
    /**
     * Set by the monitor during Submit and read after createIssue returns.
     */
    String createdKey;

    public CreateIssueForm(JiraConnector connector, BusyIndicator view) {
        this.connector = connector;
        this.view = view;
        builder = new IssueBuilder(connector.getSession().getIssueClient());
        view.setFormSpec(new IssueFormDescriptor(this));
        view.onValuesChanged(getFields());
    }

    /**
     * Rebuilds the whole form. If nothing is chosen yet, the first project and the first issue
     * type are picked. With no projects the map is empty. With no issue types only the project
     * field is shown.
     */
    LinkedHashMap<FormField, FieldValue> getFields() {
        LinkedHashMap<FormField, FieldValue> fields = new LinkedHashMap<>();
        Vector<ListItem> projects = new Vector<>();
        for (CimProject p : connector.<Iterable<CimProject>>loadResource(connector.getSessionKey())) {
            // Keeps the chosen project across rebuilds; only a missing choice is filled.
            if (project == null) {
                project = p;
            }
            projects.add(new ListItem(p.getKey(), p, p.getName(), icon(p.getAvatarUris().get("16x16"))));
        }
        if (project == null) {
            return fields;
        }
        fields.put(FormField.selectionField(this, "Project", PROJECT, true, null, false, projects, null, true),
                FieldValue.of((Object) project.getKey()));
        Vector<ListItem> types = new Vector<>();
        for (CimIssueType t : project.getIssueTypes()) {
            if (issueType == null) {
                issueType = t;
            }
            types.add(new ListItem(t.getName(), t, t.getName(), icon(t.getIconUri())));
        }
        if (issueType == null) {
            return fields;
        }
        fields.put(FormField.selectionField(this, "Issue Type", ISSUE_TYPE, true, null, false, types, null, true),
                FieldValue.of((Object) issueType.getName()));
        for (CimFieldInfo info : issueType.getFields().values()) {
            String id = info.getId();
            // Values come from the builder, so what was typed survives a rebuild after a project
            // or type change.
            Object current = builder.getFieldValue(id);
            if (id.equals(PROJECT) || id.equals(ISSUE_TYPE)) {
                continue;
            } else if (id.equals(IssueFieldId.ATTACHMENT_FIELD.id)) {
                // The file list comes from the files set, not from the builder.
                fields.put(FormField.attachmentsField(this, info.getName(), id, false, null, null, true), FieldValue.ofFileCollection(files));
            } else if (id.equals(IssueFieldId.LABELS_FIELD.id)) {
                fields.put(FormField.tagsField(this, info.getName(), id, false, null, null, null, null, true),
                        current instanceof Collection ? FieldValue.ofCollection((Collection<?>) current) : FieldValue.empty());
            } else {
                // Only the description field gets a tall box.
                FieldSize height = id.equals(IssueFieldId.DESCRIPTION_FIELD.id) ? FieldSize.LARGE : FieldSize.SMALL;
                fields.put(FormField.sizedTextField(this, info.getName(), id, false, null, null, null, null, FieldSize.LARGE, height, true),
                        FieldValue.ofString(current instanceof String ? (String) current : ""));
            }
        }
        return fields;
    }

    private ImageIcon icon(URI uri) {
        // A missing URI or a resource that is not an Image gives no icon.
        Object image = uri == null ? null : connector.loadResource(uri);
        return image instanceof Image ? new ImageIcon((Image) image) : null;
    }

    @Override
    public ChangeResult valueChanged(FieldAction action, FormField field, FieldValue value, Object state) {
        String id = (String) field.fieldId;
        if (action == FieldAction.COMPLETE) {
            // typing asks for completions: there are none, and the typed prefix is no value yet
            return new ChangeResult(null);
        } else if (action == FieldAction.SET && (id.equals(PROJECT) || id.equals(ISSUE_TYPE))) {
            Object selected = ((ListItem) value.getValue(field.type)).value;
            if (id.equals(PROJECT)) {
                project = (CimProject) selected;
                // A new project has its own issue types, so the type is reset and getFields picks
                // the new project's first type.
                issueType = null;
            } else {
                issueType = (CimIssueType) selected;
            }
            // The issue type decides which fields exist, so the form is rebuilt.
            view.onValuesChanged(getFields());
        } else if (field.type == FieldType.ATTACHMENTS) {
            if (action == FieldAction.REMOVE) {
                files.removeAll(value.files);
            } else {
                files.addAll(value.files);
            }
            // The builder gets a copy of the files, or null once the last one is removed.
            builder.setFieldValue(id, files.isEmpty() ? null : new ArrayList<>(files));
        } else if (field.type == FieldType.TAGS) {
            if (action == FieldAction.REMOVE) {
                builder.removeFromFieldValue(id, value.string);
            } else {
                builder.addToFieldValue(id, value.string);
            }
        } else {
            builder.setFieldValue(id, value.string);
        }
        return new ChangeResult(null);
    }

    @Override
    public void operationPerformed(String action, Object state) {
        switch (action) {
            case "Submit":
                view.onFieldIndex("Creating issue...", -1);
                // One-element array so the anonymous monitor can write to it. It is read right
                // after createIssue returns; if onResult has not run by then, it stays null and
                // counts as success.
                String[] error = new String[1];
                builder.createIssue(project, issueType, new IssueMonitor() {
                    public void onIssueCreated(Issue issue) {
                        createdKey = issue.getKey();
                    }

                    public void onStatus(String status) {
                        Reporter.getDelegate().showInfo(status);
                    }

                    public void onResult(boolean success, String msg) {
                        error[0] = success ? null : msg;
                    }
                });
                if (error[0] == null) {
                    Reporter.getDelegate().showInfo("Created issue " + createdKey);
                    view.terminate();
                } else {
                    Reporter.reportError("Failed to create the issue: " + error[0], "Create Issue");
                    // On failure the form stays open with its values.
                    view.onValuesChanged(getFields());
                }
                break;
            case "Clear":
                // Clear drops entered values and files but keeps the chosen project and issue
                // type.
                builder = new IssueBuilder(connector.getSession().getIssueClient());
                files.clear();
                view.onValuesChanged(getFields());
                break;
            case "Cancel":
                view.terminate();
                break;
        }
    }
}
