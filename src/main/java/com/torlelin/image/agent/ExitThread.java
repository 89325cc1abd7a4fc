package com.torlelin.image.agent;

import imagestudio.actions.ExitAction;

import javax.swing.SwingUtilities;

/**
 * Closes the studio for the agent's exit call, a moment later so that the call's response still
 * reaches the client.
 */
class ExitThread extends Thread {
    private static final long RESPONSE_DELAY = 1000L;

    ExitThread(ImageStudioApi ui) {
        super("ExitThread");
    }

    @Override
    public void run() {
        try {
            // The one-second pause lets the exit call's response reach the client before the
            // studio closes.
            Thread.sleep(RESPONSE_DELAY);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag; the exit still goes ahead, only sooner.
            Thread.currentThread().interrupt();
        }
        // The exit action runs on the Swing event thread, not on this thread.
        SwingUtilities.invokeLater(() -> ExitAction.getInstance().performAction(null));
    }
}
