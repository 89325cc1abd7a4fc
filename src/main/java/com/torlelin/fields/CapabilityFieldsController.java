/*
 * Bridges a form panel and the capability store. When capabilities are applied, it picks a field
 * source by app kind and redraws the panel from that source's fields. When the user edits a field,
 * it writes the new value back through CapabilityManager.MANAGER. Field sources are given this
 * controller, so edits to their fields come back to valueChanged. The panel must exist before the
 * first refresh, so the constructor adds it before refreshing.
 */
package com.torlelin.fields;

import com.torlelin.fields.source.AppFieldSource;
import com.torlelin.fields.source.BrowserFieldSource;
import com.torlelin.fields.source.FieldSource;
import com.torlelin.fields.source.NoAppFieldSource;
import com.torlelin.image.agent.appium.CapabilitiesListener;
import com.torlelin.image.agent.appium.CapabilityKey;
import com.torlelin.image.agent.appium.CapabilityManager;
import com.torlelin.image.agent.appium.Capabilities;
import com.torlelin.lcmt.form.ChangeResult;
import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormController;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.lcmt.ui.form.panel.BaseFormPanel;

import javax.swing.JPanel;

public class CapabilityFieldsController implements FormController, CapabilitiesListener {

    private BaseFormPanel panel;

    /**
     * Starts as the no-app source, whose null field map makes the first refresh show an empty,
     * disabled panel.
     */
    private FieldSource fieldSource = new NoAppFieldSource();

    public CapabilityFieldsController(JPanel container) {
        addPanel(container);
        refreshFields();
    }

    private void addPanel(JPanel container) {
        panel = new FieldsPanel();
        container.add(panel);
    }

    private void refreshFields() {
        panel.onValuesChanged(fieldSource.getFields());
    }

    @Override
    public ChangeResult valueChanged(FieldAction action, FormField field, FieldValue value, Object o) {
        // Only COMPLETE, SET and REMOVE update the capability; any other action falls through and
        // changes nothing.
        switch (action) {
            case COMPLETE:
            case SET:
            case REMOVE: {
                // The field id is cast to CapabilityKey, so every field routed here must have been
                // built with a capability key as its id, as the field sources do.
                final CapabilityKey capabilityKey = (CapabilityKey) field.fieldId;
                CapabilityManager.MANAGER.updateCapability(capabilityKey, valueFor(capabilityKey, value));
                break;
            }
        }
        return new ChangeResult(null);
    }

    @Override
    public void operationPerformed(String actionCommand, Object info) {
    }

    @Override
    public synchronized void applyCapabilities(Capabilities capabilities, boolean isAppiumCapabilities) {
        switch (capabilities.getAppKind()) {
            case NO_APP:
                fieldSource = new NoAppFieldSource();
                break;
            case BROWSER:
                fieldSource = new BrowserFieldSource(this, capabilities.getCapabilities());
                break;
            case APP:
                fieldSource = new AppFieldSource(this, capabilities.getCapabilities(), isAppiumCapabilities);
                break;
        }
        refreshFields();
    }

    private Object valueFor(CapabilityKey capabilityKey, FieldValue value) {
        // Flag capabilities are stored as their boolean value; URL and any other key fall back to
        // the string form.
        switch (capabilityKey) {
            case LAUNCH:
            case INSTRUMENT:
            case INSTALL:
            case NO_RESET:
                return value.boolValue;
            case URL:
                return value.string;
        }
        return value.string;
    }

}
