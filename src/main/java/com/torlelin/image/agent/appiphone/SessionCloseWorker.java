/*
 * Closes the panel's session on a background thread, so the window close handler does not wait for
 * it, then clears the session reference.
 */
package com.torlelin.image.agent.appiphone;

import javax.swing.SwingWorker;

class SessionCloseWorker extends SwingWorker<Void, Void>
    {
	
    SessionCloseWorker(PanelCloseListener closer){
        this.closer = closer;
    }
	
    @Override
    protected Void doInBackground()
    {
        if (closer.panel.session != null) {
            closer.panel.session.close();
        }
        closer.panel.session = null;
        return null;
    }
	

    final PanelCloseListener closer;
}
