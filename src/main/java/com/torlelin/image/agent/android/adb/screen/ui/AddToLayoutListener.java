/*
 * Menu action that adds the chosen dump element to the layout list of the popup dialog. It builds
 * an "xpath" entry from the element's generated XPath. It then picks a display name: the element's
 * "text" property if present, otherwise the classifier's label, and only when both are null, its
 * "class" property.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.dump.DumpNode;
import com.torlelin.image.deviceactions.analyzer.DeviceElementClassifier;
import com.torlelin.image.locator.XPathFinder;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddToLayoutListener implements ActionListener {
    final TreePopupListener popupListener;
    final DumpNode element;

    AddToLayoutListener(final TreePopupListener popupListener, final DumpNode element) {
        this.popupListener = popupListener;
        this.element = element;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        // The action is recorded first, so it is logged even if generating the XPath below throws.
        ActionRecorder.record("Add to Layout", this);
        // The entry is "xpath", then the dialog's assign operator, then the generated path; every
        // addElement call below receives this same string.
        final String string = "xpath" + PropertiesDialog.ASSIGN_OPERATOR + XPathFinder.getInstance().generateXPath(this.element, false, true);
        final String propertyValue = this.element.getPropertyValue("text");
        if (propertyValue == null) {
            final String label = DeviceElementClassifier.getInstance().getLabel(this.element);
            if (label != null) {
                this.popupListener.dialog.popupDialog.addElement(label, string, this.element.isWeb());
            }
            else {
                this.popupListener.dialog.popupDialog.addElement(this.element.getPropertyValue("class"), string, this.element.isWeb());
            }
        }
        else {
            this.popupListener.dialog.popupDialog.addElement(propertyValue, string, this.element.isWeb());
        }
    }
}
