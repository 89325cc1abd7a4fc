/*
 * Wraps the list of items returned after a field value changes.
 */
package com.torlelin.lcmt.form;

import java.util.List;

public class ChangeResult {
    public final List<ListItem> response; 
    public ChangeResult(List<ListItem> response) {
        this.response = response;
    }
}
