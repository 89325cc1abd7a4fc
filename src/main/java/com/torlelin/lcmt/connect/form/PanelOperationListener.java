package com.torlelin.lcmt.connect.form;

import com.torlelin.lcmt.form.FormAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for form operation performed
 */
class PanelOperationListener implements ActionListener {

    /**
     * Operation to be performed
     */
    final FormAction operation;

    /**
     * Main dialog to be updated
     */
    final OperationPanelView panel;

    /**
     * Creates new form operation listener
     * @param panel owner
     * @param operation operation to perform
     */
    PanelOperationListener(OperationPanelView panel, FormAction operation) {
        // One listener per panel operation button.
        this.panel = panel;
        this.operation = operation;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A fresh worker per click, since a SwingWorker executes only once.
        new PanelOperationWorker(this, e).execute();
    }
}
