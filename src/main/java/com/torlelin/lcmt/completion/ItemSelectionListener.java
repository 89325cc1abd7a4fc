/*
 * Applies a popup menu choice: it clears the completion field through the task's bypass, then
 * passes the item's stored value, not its display text, to the filter's completion handler.
 */
package com.torlelin.lcmt.completion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.BadLocationException;

class ItemSelectionListener implements ActionListener {
    final String value;
    final AutoCompleteTask task;
    
    ItemSelectionListener(AutoCompleteTask task,
            String value) {
    	 this.task = task;
        this.value = value;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Replaces the whole document, from 0 to its length, with empty text so the handler
            // starts from an empty field; a failure is only logged and the handler still runs.
            task.bypass.replace(0, task.bypass.getDocument().getLength(), "", null);
        } catch (BadLocationException e1) {
        	TagInputFilter.log.error("", e1);
        }
        
        task.owner.handler.select(e, value, task.owner.textField, task.bypass);
    }
}
