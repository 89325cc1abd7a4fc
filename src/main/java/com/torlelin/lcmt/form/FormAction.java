/*
 * Binds an action id and title to a form controller so that calling perform triggers that
 * operation.
 */
package com.torlelin.lcmt.form;

public class FormAction {
	private final FormController controller;
    public final String title;
    public final String id; 
    public final boolean enabled;

    public FormAction(FormController controller, String id, String title) {
    	this.controller = controller;
    	this.title = title;
    	this.id = id;
    	this.enabled = true;
    }
    
    public FormAction(FormController controller, String id, String title, boolean enabled) {
    	this.controller = controller;
    	this.title = title;
    	this.id = id;
    	this.enabled = enabled;
    }

    /**
     * Passes only the id and state to the controller; the enabled flag is not checked here.
     */
    public void perform(Object stateValue) {
    	controller.operationPerformed(id, stateValue);
    }
}
