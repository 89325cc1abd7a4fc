/*
 * Makes the progress dialog visible; ObjectSpyToggleListener hands it to invokeLater, so run
 * executes on the event thread, not on a new thread.
 */
package com.torlelin.image.agent.appiphone;

import imagestudio.ProgressDialog;

class ShowDialogThread extends Thread
{
    ShowDialogThread(ObjectSpyToggleListener owner, String name, ProgressDialog dialog){
        super(name);
        this.owner= owner;
        this.dialog=dialog;
    }


    @Override
    public void run()
    {
        dialog.setVisible(true);
    }

    final ObjectSpyToggleListener owner;
    final ProgressDialog dialog;
}
