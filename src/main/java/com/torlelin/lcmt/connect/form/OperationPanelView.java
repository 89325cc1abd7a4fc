/*
 * Embeds a tool's form as an inline OperationPanel instead of a dialog. setFormSpec fills the
 * header with the title and an optional help link, then adds one button per FormAction; each
 * button runs its action on a background SwingWorker through PanelOperationListener.
 * onValuesChanged rebuilds the field rows on every call, and a null map leaves the panel empty,
 * disabled and collapsed. terminate and onFieldIndex do nothing.
 */
package com.torlelin.lcmt.connect.form;

import com.torlelin.lcmt.ui.form.dialog.BusyIndicator;
import com.torlelin.lcmt.ui.form.dialog.FormSpec;
import com.torlelin.lcmt.completion.FieldPanel;
import com.torlelin.lcmt.form.FieldType;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormAction;
import com.torlelin.lcmt.form.FormField;

import imagestudio.app.forms.PanelUtils;
import imagestudio.app.forms.widgets.OperationPanel;
import imagestudio.app.gui.swing.icons.IconLoader;

import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This class is responsible to display operation/results panel that shows all the tools operations results
 */
public class OperationPanelView extends BusyIndicator {

    /**
     * Created once; getComponent hands this panel to the host UI.
     */
    private final OperationPanel operationsPanel;

    public OperationPanelView() {
        operationsPanel = new OperationPanel();
    }

    @Override
    public void onValuesChanged(LinkedHashMap<FormField, FieldValue> fields) {
        // Cleared first so each call replaces the rows rather than appending to them.
        operationsPanel.clear();
        if (fields != null) {
            JPanel rowsPanel = new JPanel();
            rowsPanel.setLayout(new BoxLayout(rowsPanel, BoxLayout.Y_AXIS));

            for (Map.Entry<FormField, FieldValue> entry : fields.entrySet()) {
                // Checkbox fields get an empty row label and other fields are labelled with their
                // field name; the editor comes from FieldPanel.create for the field and its
                // current value.
                operationsPanel.addField(PanelUtils.createRow(entry.getKey().type == FieldType.CHECKBOX ? "" :
                        entry.getKey().fieldName, FieldPanel.create(entry.getKey(), entry.getValue()).editor));
            }
        }
        // Null disables and collapses the panel; an empty non-null map enables and expands it with
        // no rows.
        operationsPanel.setEnabled(fields != null);
        operationsPanel.expand(fields != null);
        operationsPanel.revalidate();
    }

    @Override
    public void setFormSpec(Object object) {
        FormSpec formSpec = (FormSpec)object;
        operationsPanel.setTitle(formSpec.getFormTitle());

        String linkText = formSpec.getHelpLinkText();
        String URL = formSpec.getHelpLinkURL();
        // A help link is added only when a URL is given; the link text may be null.
        if (URL != null) {
            HelpLinkListener listener = new HelpLinkListener(this, URL);
            operationsPanel.addHelpLink(linkText, IconLoader.load("/imagestudio/resources/questionDialog", true, false,
                    new Dimension(16, 16)), listener);
        }

        // The header is laid out after the title and the optional link are set and before the
        // operation buttons are added.
        operationsPanel.layoutHeader();

        FormAction[] operations = formSpec.getFormOperations();

        for (FormAction operation : operations) {
            JButton button = new JButton(operation.title);
            button.addActionListener(new PanelOperationListener(this, operation));
            operationsPanel.addOperation(button);
        }
    }

    @Override
    public void onFieldIndex(String fieldId, int index) {
        // no lists
    }

    @Override
    public void terminate() {
        // ignored
    }

    public JComponent getComponent() {
        return operationsPanel;
    }
}
