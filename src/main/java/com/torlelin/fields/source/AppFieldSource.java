/*
 * Builds the checkbox fields shown for an app. The install and no-reset fields are always
 * included; the instrument field is included only for Appium capabilities. Each field is seeded
 * from the current capability map. The map is filled once in the constructor and returned as is by
 * getFields, and its insertion order sets the row order.
 */
package com.torlelin.fields.source;

import com.torlelin.image.agent.appium.CapabilityKey;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormController;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.utils.Resources;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppFieldSource implements FieldSource {

    private LinkedHashMap<FormField, FieldValue> fields = new LinkedHashMap<>();

    public AppFieldSource(FormController formController,
                          Map<CapabilityKey, Object> capabilities,
                          boolean isAppiumCapabilities) {
        // A missing key counts as false; a present value must be a Boolean, or the cast throws
        // ClassCastException.
        boolean install = capabilities.get(CapabilityKey.INSTALL) != null ? (boolean) capabilities.get(CapabilityKey.INSTALL) : false;
        boolean noReset = capabilities.get(CapabilityKey.NO_RESET) != null ? (boolean) capabilities.get(CapabilityKey.NO_RESET) : false;
        boolean instrument = capabilities.get(CapabilityKey.INSTRUMENT) != null ? (boolean) capabilities.get(CapabilityKey.INSTRUMENT) : false;

        FormField installField = FormField.checkboxFieldWithSubtitle(formController, CapabilityKey.INSTALL, Resources.getString("appium.capabilities.app.install.short"), "Install", Resources.getString("appium.capabilities.app.install"), false, true);
        FormField reinstallField = FormField.checkboxFieldWithSubtitle(formController, CapabilityKey.NO_RESET, Resources.getString("appium.capabilities.app.reset.app.short"), "No Reset", Resources.getString("appium.capabilities.app.reset.app"), false, true);
        FormField instrumentField = FormField.checkboxFieldWithSubtitle(formController, CapabilityKey.INSTRUMENT, Resources.getString("appium.capabilities.app.instrumented.short"), "Instrument", Resources.getString("appium.capabilities.app.instrumented"), false, true);

        // Each field is keyed by the same CapabilityKey it edits, which lets the controller cast
        // the field id back to a key on change.
        fields.put(installField, FieldValue.ofBoolean(install));
        fields.put(reinstallField, FieldValue.ofBoolean(noReset));
        // With isAppiumCapabilities false the map holds two entries, and the instrument field is
        // built but not shown.
        if (isAppiumCapabilities) fields.put(instrumentField, FieldValue.ofBoolean(instrument));
    }

    @Override
    public LinkedHashMap<FormField, FieldValue> getFields() {
        return fields;
    }

}
