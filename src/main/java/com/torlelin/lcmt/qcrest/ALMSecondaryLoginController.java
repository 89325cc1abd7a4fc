/*
 * Presents the ALM domain and project choice as two selection fields on a BusyIndicator view and
 * keeps the REST client logged into the chosen pair. The constructor gives the view a spec with no
 * operations and clears its fields. connectionStateChanged fills the fields through getFields on
 * CONNECTED and clears them otherwise. getFields lists domains, logs into one, then lists that
 * domain's projects and logs into one. valueChanged records a pick, rebuilds the fields and saves
 * both names as model resources, which doConnect reads back.
 */
package com.torlelin.lcmt.qcrest;

import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.tools.SecondaryLoginController;
import com.torlelin.lcmt.ui.form.dialog.BusyIndicator;
import com.torlelin.lcmt.ui.form.dialog.FormSpec;
import com.torlelin.lcmt.form.ChangeResult;
import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormAction;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.lcmt.form.ListItem;

import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Controller that shows current domain and project
 */
class ALMSecondaryLoginController implements SecondaryLoginController {

    private static final Logger log = Logger.getLogger(ALMSecondaryLoginController.class);
    /**
     * These field ids are also the resource keys under which the model stores the chosen names.
     */
    public static final String PROJECT_FIELD_ID = "##project##";
    public static final String DOMAIN_FIELD_ID = "##domain##";

    private final ALMTestManagementTool model;
    private final BusyIndicator view;
    /**
     * Seeded with the client's current names; null means the first listed entry is picked and
     * logged into.
     */
    private String selectedDomain, selectedProject;

    /**
     * Creates a new instance of controller
     * @param model model to align selection to
     * @param view view to update
     * @param selectedDomain domain previously selected
     * @param selectedProject project previously selected
     */
    public ALMSecondaryLoginController(ALMTestManagementTool model, BusyIndicator view, String selectedDomain,
        String selectedProject) {
        this.model = model;
        this.view = view;
        this.selectedDomain = selectedDomain;
        this.selectedProject = selectedProject;
        // No operations means no buttons; a null help URL means OperationPanelView adds no help
        // link.
        view.setFormSpec(new FormSpec() {
            @Override
            public String getFormTitle() {
                return "Login to Project";
            }

            @Override
            public Dimension getFormSize() {
                return null;
            }

            @Override
            public FormAction[] getFormOperations() {
                return new FormAction[0];
            }

            @Override
            public String getHelpLinkText() {
                return null;
            }

            @Override
            public String getHelpLinkURL() {
                return null;
            }
        });
        // Fields stay empty until a CONNECTED state is reported.
        this.view.onValuesChanged(null);
    }

    @Override
    public void connectionStateChanged(ConnectionState state, String url) {
        if (state == ConnectionState.CONNECTED) {
            view.onValuesChanged(getFields());
        } else {
            // remove all fields
            view.onValuesChanged(null);
        }
    }

    @Override
    public void operationPerformed(String operation, Object param) {
        // non-existent
    }

    public LinkedHashMap<FormField, FieldValue> getFields(){
        LinkedHashMap<FormField, FieldValue> fields = new LinkedHashMap<>();
        try {
            // Domains go first because the project list depends on the domain putDomains returns.
            // Any exception is logged and the partly filled map is returned; for example, if the
            // project fetch fails, the map holds only the domain field.
            putProjects(fields, putDomains(fields));
        } catch (Exception e) {
            log.error("Cannot get domains or projects", e);
        }
        return fields;
    }

    private String putProjects(LinkedHashMap<FormField, FieldValue> fields, String domain) {
        Vector<ListItem> items = new Vector<>();
        boolean found = false;
        for (Project project : model.getClient().getAvailableProjects(domain).getProjects()) {
            ListItem item = new ListItem(project.getName(), project, project.getName(), null);
            // Example: saved "B" with projects [A, B] logs into B. Saved null makes A match, and A
            // then becomes the selection, so B no longer matches. Saved "X" matches nothing and
            // falls to the check below, which picks A.
            if (selectedProject == null || selectedProject.equals(project.getName())) {
                selectedProject = project.getName();
                model.getClient().loginProject(selectedProject);
                found = true;
            }

            items.add(item);
        }
        // With an empty list, the old project name is kept and no project login happens.
        if (!found && !items.isEmpty()) {
            selectedProject = (String) items.get(0).key;
            model.getClient().loginProject(selectedProject);
        }
        // The current selection is stored as the field's value, so the view shows it as chosen.
        fields.put(FormField.selectionField(this, "Project", PROJECT_FIELD_ID, true, null, false,
                items, null, true), FieldValue.of((Object) selectedProject));
        return selectedProject;
    }

    private String putDomains(LinkedHashMap<FormField, FieldValue> fields) {
        Vector<ListItem> items = new Vector<>();
        for (Domain domain : model.getClient().getAvailableDomains().getDomains()) {
            ListItem item = new ListItem(domain.getName(), domain, domain.getName(), null);
            // If the saved domain is not listed, no domain login happens here and the saved name
            // is returned unchanged.
            if (selectedDomain == null || selectedDomain.equals(domain.getName())) {
                selectedDomain = domain.getName();
                model.getClient().loginDomain(selectedDomain);
            }

            items.add(item);
        }
        fields.put(FormField.selectionField(this, "Domain", DOMAIN_FIELD_ID, true, null, false,
                items, null, true), FieldValue.of((Object) selectedDomain));
        return selectedDomain;
    }

    @Override
    public ChangeResult valueChanged(FieldAction action, FormField field, FieldValue value, Object value2) {
        // Only SET actions change the selection, but every call still writes both names to the
        // model below.
        if (action == FieldAction.SET) {
                switch ((String)field.fieldId) {
                    case DOMAIN_FIELD_ID:
                        // The value is read as the chosen ListItem, and its key becomes the
                        // selected name.
                        ListItem item = (ListItem)value.getValue(field.type);
                        // Changing the domain keeps the old project name. If that project is
                        // missing in the new domain, the first project is taken and logged into.
                        selectedDomain = (String)item.key;
                        view.onValuesChanged(getFields());
                        break;
                    case PROJECT_FIELD_ID:
                        item = (ListItem)value.getValue(field.type);
                        selectedProject = (String)item.key;
                        // Rebuilding refetches both lists, logs into domain and project again and
                        // pushes the new fields to the view.
                        view.onValuesChanged(getFields());
                        break;
                }
        }
        // Saved as resources so that doConnect logs into the same pair on the next connection.
        model.putResource(ALMSecondaryLoginController.PROJECT_FIELD_ID, selectedProject);
        model.putResource(ALMSecondaryLoginController.DOMAIN_FIELD_ID, selectedDomain);
        return new ChangeResult(null);
    }
}
