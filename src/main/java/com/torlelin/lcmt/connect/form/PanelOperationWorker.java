package com.torlelin.lcmt.connect.form;

import java.awt.event.ActionEvent;

import javax.swing.SwingWorker;

/**
 * Runs a panel operation off the event dispatch thread. perform must not update Swing components
 * directly.
 */
class PanelOperationWorker extends SwingWorker {

    /**
     * Event used to perform operation
     */
    final ActionEvent event;

    /**
     * Original listener
     */
    final PanelOperationListener listener;

    /**
     * Creates new background worker
     * @param listener form listener
     * @param event event
     */
    PanelOperationWorker(PanelOperationListener listener, ActionEvent event) {
        this.listener = listener;
        this.event = event;
    }


    @Override
    protected Object doInBackground() {
        // The clicked button is passed to the operation as its argument.
        this.listener.operation.perform(event.getSource());

        return null;
    }
}
