/*
 * Builds the browser fields: a URL text field followed by a no-reset checkbox, both seeded from
 * the capability map in the constructor and returned unchanged by getFields.
 */
package com.torlelin.fields.source;

import com.torlelin.image.agent.appium.CapabilityKey;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormController;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.utils.Resources;

import java.util.LinkedHashMap;
import java.util.Map;

public class BrowserFieldSource implements FieldSource {

    private LinkedHashMap<FormField, FieldValue> fields = new LinkedHashMap<>();

    public BrowserFieldSource(FormController formController,
                              Map<CapabilityKey, Object> capabilities) {
        boolean launch = capabilities.get(CapabilityKey.LAUNCH) != null ? (boolean) capabilities.get(CapabilityKey.LAUNCH) : false;
        boolean noReset = capabilities.get(CapabilityKey.NO_RESET) != null ? (boolean) capabilities.get(CapabilityKey.NO_RESET) : false;
        // A missing URL becomes an empty string; a present value must be a String, or the cast
        // fails.
        String url = capabilities.get(CapabilityKey.URL) != null ? (String) capabilities.get(CapabilityKey.URL) : "";

        // Despite its local name, this field edits CapabilityKey.URL, so its changes reach the
        // controller as string values.
        FormField launchField = FormField.textField(formController, "", CapabilityKey.URL, false, null, null, "Please Enter URL ...",null, true);
        FormField reinstallField = FormField.checkboxField(formController, CapabilityKey.NO_RESET, Resources.getString("appium.capabilities.app.reset.app.short"), "Reset App", false, true);

        fields.put(launchField, FieldValue.ofString(url));
        fields.put(reinstallField, FieldValue.ofBoolean(noReset));
    }

    @Override
    public LinkedHashMap<FormField, FieldValue> getFields() {
        return fields;
    }

}
