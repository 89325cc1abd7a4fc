/*
 * A Runnable that makes the spy progress dialog visible; SpyAction passes it to invokeLater, so
 * run executes on the event thread.
 */
package com.torlelin.image.agent.iphone;

import imagestudio.ProgressDialog;

class   SpyProgressThread extends Thread {
    final ProgressDialog progressDialog;
    final SpyAction owner;

     SpyProgressThread(SpyAction owner, String string, ProgressDialog progressDialog) {
		 super(string);
		this.owner=owner;
		this.progressDialog=progressDialog;
    }

	@Override
	public void run() {
		progressDialog.setVisible(true); 
	}
}
