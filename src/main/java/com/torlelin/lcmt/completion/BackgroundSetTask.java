/*
 * A SwingWorker that stores a text component's contents into its form field as a SET action on a
 * worker thread, so the event thread is not held up while the value is handled.
 */
package com.torlelin.lcmt.completion;

import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;

import javax.swing.JComponent;
import javax.swing.SwingWorker;

class BackgroundSetTask extends SwingWorker {
	final String text;
	final JComponent c;
	final TextFieldVerifier verifier;
	
	BackgroundSetTask(TextFieldVerifier verifier, String text, JComponent c ) {
		this.verifier = verifier;
		this.text = text;
		this.c = c;
	}
	
	@Override
	protected Object doInBackground() {
		// Runs off the event thread, so whatever valueChanged triggers also runs there.
		verifier.field.valueChanged(FieldAction.SET, FieldValue.ofString(text), c);
		return null;
	}
}
