/*
 * An input verifier that never keeps focus in a text component: it starts a BackgroundSetTask with
 * the component's current text, which stores it into the form field.
 */
package com.torlelin.lcmt.completion;

import com.torlelin.lcmt.form.FormField;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

class TextFieldVerifier extends InputVerifier {
	final FormField field;
	final FieldPanel editor;
	
	TextFieldVerifier(FieldPanel editor, FormField field) {
		this.editor = editor;
		this.field = field;
	}
	
	@Override
	public boolean verify(JComponent c) {
		// c must be a JTextComponent, or the cast throws.
		JTextComponent textField = (JTextComponent) c;
		String text = textField.getText();
		new BackgroundSetTask(this, text, c).execute();
		// Focus may leave at once, before the background store has finished.
		return true;
	}
}
