/*
 * Renders a map of form fields as rows on a light grey panel, rebuilding its children each time
 * the controller sends a new map.
 */
package com.torlelin.fields;

import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.lcmt.completion.FieldPanel;
import com.torlelin.lcmt.ui.form.panel.BaseFormPanel;
import com.jgoodies.forms.layout.FormLayout;

import imagestudio.app.form.ComponentFactory;
import imagestudio.scriptbuilder.BackgroundPainter;

import java.awt.Color;
import java.awt.Graphics;
import java.util.LinkedHashMap;
import java.util.Map;

public class FieldsPanel extends BaseFormPanel {

    /**
     * One column and row spec, handed to every FieldPanel, so all rows line up on the same nine
     * columns.
     */
    FormLayout layout;

    public FieldsPanel() {
        super();
        setBackground(new Color(246, 246, 246));
        layout = new FormLayout("right:3dlu,    " +
                        "center:0px,     " +
                        "10px,   " +
                        "fill:50dlu,      " +
                        "fill:100dlu:grow,    " +
                        "fill:150dlu,     " +
                        "fill:1px,     " +
                        "1px,   " +
                        "center:1px",
                "center:pref:grow,        " +
                        "pref:grow");
    }

    @Override
    public void onValuesChanged(LinkedHashMap<FormField, FieldValue> fields) {
        // Old rows are cleared first so that each update replaces the rows rather than appending
        // to them.
        this.removeAll();
        if (fields != null) {
            for (Map.Entry<FormField, FieldValue> entry : fields.entrySet()) {
                final FormField field = entry.getKey();
                final FieldValue value = entry.getValue();
                add(ComponentFactory.createComponent(FieldPanel.create(field, value, layout)));
            }
        }
        // Null means there are no fields to offer, so the panel is disabled, and paintComponent
        // passes that state to the background painter; an empty map still enables the panel.
        setEnabled(fields != null);
        revalidate();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        BackgroundPainter.getInstance().paint(g, isEnabled());
    }
}
