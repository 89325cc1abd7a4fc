package com.torlelin.lcmt.connect.form;

import java.awt.event.ActionEvent;

import javax.swing.SwingWorker;

/**
 * Runs a form operation off the event dispatch thread. perform must not touch Swing components
 * directly.
 */
class FormOperationWorker extends SwingWorker {

    /**
     * Event used to perform operation
     */
    final ActionEvent event;

    /**
     * Original listener
     */
    final FormOperationListener listener;

    /**
     * Creates new background worker
     * @param listener form listener
     * @param event event
     */
    FormOperationWorker(FormOperationListener listener, ActionEvent event) {
        this.listener = listener;
        this.event = event;
    }


    @Override
    protected Object doInBackground() {
        // The button that was clicked is passed as the operation's argument.
        this.listener.operation.perform(event.getSource());

        return null;
    }
}
