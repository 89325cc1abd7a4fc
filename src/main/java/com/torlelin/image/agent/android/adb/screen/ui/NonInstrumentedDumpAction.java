/*
 * Menu action that takes a non-instrumented UI dump of the panel's device, with the
 * "safari.webview.include" property set to "true", and makes it the panel's active dump. The dump
 * is wrapped in a DumpSelector that notifies the panel. The properties dialog reloads from that
 * selector, and only then is it installed as the panel's dump handler.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.locator.DumpSelector;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NonInstrumentedDumpAction implements ActionListener {
    final DeviceScreenPanel screen;
    NonInstrumentedDumpAction(DeviceScreenPanel screen) {
        this.screen = screen;
    }
    public void actionPerformed(ActionEvent e) {
        ActionRecorder.record("Non-Instrumented-Dump", this);
        try {
            DumpOptions nonInstrumentedWebDumpOptions = DumpOptions.builder()
                                                                   .nonInstrumented(true)
                                                                   .property("safari.webview.include",
                                                                         "true")
                                                                   .build();
            DumpSelector selectedNodeListener = new DumpSelector(screen.device.dumpUi(nonInstrumentedWebDumpOptions));
            // The panel listener is added before the dialog reload so the reload sees it.
            selectedNodeListener.addListener("panel", screen);
            screen.getPropertiesDialog().reload(selectedNodeListener);
            screen.setDumpHandler(selectedNodeListener);
        } catch (Exception ee) {
            // Any failure in dumping, reloading or installing is only logged; if it happens before
            // setDumpHandler, the previous dump handler stays in place.
            DeviceScreenPanel._log.error("Failed to get non-instrumented-dump ", ee);
        }
    }
}
