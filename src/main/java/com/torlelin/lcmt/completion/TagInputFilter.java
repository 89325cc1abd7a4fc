/*
 * Routes a tag field's edits. The constructor installs this filter on the field's document.
 * replace and remove apply the edit under a shared lock and then start a task that is given this
 * filter, which holds the field, context, predicate and handler in package fields.
 */
package com.torlelin.lcmt.completion;

import com.torlelin.lcmt.form.FieldHandler;
import com.google.common.base.Predicate;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.log4j.Logger;

/**
 * A document filter installed on a text field, which applies edits and then
 * runs an {@link AutoCompleteTask} after a replacement, or a {@link RemoveValueTask}
 * after a removal. Direct string insertions are ignored.
 * 
 */
public class TagInputFilter extends DocumentFilter {
	static final Logger log = Logger.getLogger(TagInputFilter.class);
	final JTextField textField;
	final FieldHandler context;
	final Predicate allowedPredicate;
	final CompletionHandler handler;
	final Object lock = new Object();
	public TagInputFilter(JTextField textField, FieldHandler context, Predicate allowedPredicate, CompletionHandler handler) {
		this.textField = textField;
		// The cast requires the field's document to be an AbstractDocument; any other document
		// type throws a ClassCastException here.
		AbstractDocument doc = (AbstractDocument)textField.getDocument();
		doc.setDocumentFilter(this);
		this.context = context;
		this.allowedPredicate = allowedPredicate;
		this.handler = handler;
	}
	@Override
	public void replace(FilterBypass fb, int offset, int length, String s, AttributeSet attrs) throws BadLocationException {
    	synchronized (lock) {
			fb.replace(offset, length, s, attrs);
		}
		// The task is created only after the edit is applied and the lock is released.
		new AutoCompleteTask(this, offset, s, fb).execute();

	}
	/**
	 * Typed text still reaches the document, because JTextComponent.replaceSelection goes through
	 * AbstractDocument.replace, which calls this filter's replace.
	 */
	@Override
    public void insertString(FilterBypass fb, int offset, String s, AttributeSet attrs) {
		
	}

	@Override
	public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
		synchronized (lock) {
			fb.remove(offset, length);
		}
		new RemoveValueTask(this).execute();
	}
	
}
