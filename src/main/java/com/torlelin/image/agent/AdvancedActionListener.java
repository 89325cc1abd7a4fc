/*
 * Toggles the configuration dialog between its basic and advanced field sets each time the
 * Advanced button is pressed, using the dialog's advanced flag.
 */
package com.torlelin.image.agent;

import imagestudio.actions.ActionRecorder;

class AdvancedActionListener implements java.awt.event.ActionListener {
  final ConfigurationDialog dialog;

    AdvancedActionListener(ConfigurationDialog pDialog) {
        dialog = pDialog;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        ActionRecorder.record("Advanced", this);
        if (dialog.advanced) {
            dialog.showBasic();
        } else {
            dialog.showAdvanced();
        }
        // Re-packs after the visibility change so the window grows or shrinks to fit the rows now
        // shown.
        dialog.pack();
    }

}
