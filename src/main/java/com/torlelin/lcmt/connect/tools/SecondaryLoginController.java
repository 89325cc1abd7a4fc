package com.torlelin.lcmt.connect.tools;

import com.torlelin.lcmt.connect.ConnectionStateListener;
import com.torlelin.lcmt.form.FormController;

/**
 * A form controller for connecting to tools.  External tools use it to provide a
 * secondary login form next to the main tool connection form.
 */
public interface SecondaryLoginController extends FormController, ConnectionStateListener {

}
