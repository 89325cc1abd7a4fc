package com.torlelin.lcmt.connect.form;

import com.torlelin.lcmt.form.FormAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for form operation performed
 */
class FormOperationListener implements ActionListener {

    /**
     * Operation to be performed
     */
    final FormAction operation;

    /**
     * Main dialog to be updated
     */
    final OperationFormDialog owner;

    /**
     * Creates new form operation listener
     * @param owner owner
     * @param operation operation to perform
     */
    FormOperationListener(OperationFormDialog owner, FormAction operation) {
        // One listener per form operation button.
        this.owner = owner;
        this.operation = operation;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new worker is built per click because a SwingWorker can execute only once.
        new FormOperationWorker(this, e).execute();
    }
}
