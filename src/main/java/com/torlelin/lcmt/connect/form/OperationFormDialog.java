/*
 * Shows a tool's form as a dialog parented on the application frame. Each FormAction in the spec
 * becomes a button whose click hands the action to FormOperationListener, which runs it on a new
 * SwingWorker so the work stays off the event thread. Results come back through updateResult,
 * which adds entries to a single shared FormContentPanel and keeps showing the entry that belongs
 * to this dialog's tool type. Field-value and list-index callbacks are ignored.
 */
package com.torlelin.lcmt.connect.form;

import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.ui.form.dialog.BusyIndicator;
import com.torlelin.lcmt.ui.form.dialog.FormSpec;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormAction;
import com.torlelin.lcmt.form.FormField;

import imagestudio.app.controller.ApplicationController;
import imagestudio.app.forms.widgets.FormDialog;
import imagestudio.app.gui.swing.components.panels.content.FormContentPanel;
import imagestudio.app.gui.swing.components.panels.content.entries.list.model.items.FieldEntry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowListener;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog view for a tool's form. The dialog is built only when setFormSpec is called, so
 * terminate assumes setFormSpec ran first; results added before it are shown in the dialog.
 */
public class OperationFormDialog extends BusyIndicator {

    /**
     * Null until setFormSpec builds it.
     */
    private JDialog dialog;

    /**
     * Created once with the view and added to each dialog built, so entries from updateResult
     * accumulate across calls.
     */
    private final FormContentPanel contentPanel = new FormContentPanel();

    private final ToolType toolType;

    /**
     * Latest entry added for this view's tool type; it stays on screen when entries for other tool
     * types arrive later.
     */
    private FieldEntry currentSelection;

    /**
     * May be null; when set, it is registered on the dialog built by setFormSpec.
     */
    private final WindowListener closeListener;

    public OperationFormDialog(ToolType toolType, WindowAdapter closeListener) {
        this.toolType = toolType;
        this.closeListener = closeListener;
    }

    /**
     * Helper method to create form dialog from form spec.
     * @param formSpec form spec.
     * @return instance of dialog from spec
     */
    private FormDialog createDialog(FormSpec formSpec) {
        // The button strip is attached only if the spec lists at least one operation, so an empty
        // operations array leaves the dialog with no south panel.
        FormDialog dialog = new FormDialog(ApplicationController.getInstance().getFrame(), true);
        dialog.setTitle(formSpec.getFormTitle());
        dialog.getContentPane().setLayout(new BorderLayout());

        dialog.add(contentPanel, BorderLayout.CENTER);

        FormAction[] operations = formSpec.getFormOperations();
        JPanel buttonsPanel = dialog.createButtonPanel();
        boolean buttonsPresent = false;
        for (FormAction operation : operations) {
            JButton button = new JButton(operation.title);
            // One listener per button; each click starts a fresh background worker running that
            // operation with the button as source.
            button.addActionListener(new FormOperationListener(this, operation));
            buttonsPanel.add(button);

            buttonsPresent = true;
        }

        if (buttonsPresent) {
            dialog.add(buttonsPanel, BorderLayout.SOUTH);
        }

        // The preferred size is set before pack so pack sizes the dialog from the spec; a null
        // size lets pack use the content's own preferred size.
        dialog.setPreferredSize(formSpec.getFormSize());
        dialog.pack();
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().setBackground(Color.WHITE);
        return dialog;
    }

    @Override
    public void setFormSpec(Object object) {
        // Throws ClassCastException if the argument is not a FormSpec.
        dialog = createDialog((FormSpec)object);
        if (closeListener != null) {
            dialog.addWindowListener(closeListener);
        }
        dialog.setLocationRelativeTo(ApplicationController.getInstance().getFrame());
        dialog.setVisible(true);
    }

    @Override
    public void terminate() {
        dialog.dispose();
    }

    public void updateResult(ToolType toolType, String title, JComponent component, boolean scrollable) {
        // Example: for a view of tool type TEST, a result for another type is added but the TEST
        // entry stays displayed; if no TEST entry exists yet, the displayed component is not
        // switched.
        FieldEntry entry = contentPanel.addEntry(title, null, component, null, false, scrollable);
        if (this.toolType == toolType) {
            this.currentSelection = entry;
        }
        if (currentSelection != null) {
            contentPanel.showComponent(currentSelection.getComponent());
        }
    }

    @Override
    public void onValuesChanged(LinkedHashMap<FormField, FieldValue> values) {
        // ignored
    }

    @Override
    public void onFieldIndex(String fieldId, int index) {
        // no list items
    }
}
