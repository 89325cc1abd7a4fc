/*
 * Mouse listener that opens the dialog's add-layout view on every click, whichever button or click
 * count.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DialogClickAdapter extends MouseAdapter {
    final PropertiesDialog dialog;

    DialogClickAdapter(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseClicked(final MouseEvent mouseEvent) {
        this.dialog.showAddLayoutDialog();
    }
}
