package com.torlelin.lcmt.issue;

import com.torlelin.lcmt.form.FormController;

/**
 * Controller of the JIRA "Create Issue" form: it gets the form's Submit, Cancel and Clear operations.
 */
interface ActivationRequest extends FormController {
}
