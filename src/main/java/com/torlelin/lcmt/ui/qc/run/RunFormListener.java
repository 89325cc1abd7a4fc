package com.torlelin.lcmt.ui.qc.run;

import com.torlelin.lcmt.ui.form.dialog.LoadingDialog;

/**
 * View of the ALM run-update form (QCRunFormController): the loading dialog that shows its fields.
 */
public class RunFormListener extends LoadingDialog {
}
