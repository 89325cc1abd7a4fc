/*
 * Refreshes the result navigation controls and selects the current search result. A null forward
 * keeps the index, resetting it only when it is out of range; false moves to the next result and
 * true to the previous one, both wrapping around. The field shows the index 1-based.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

class UpdateResultNavigationTask implements Runnable {
    final Boolean forward;
    final PropertiesDialog dialog;

    UpdateResultNavigationTask(PropertiesDialog dialog, Boolean forward) {
        this.dialog = dialog;
        this.forward = forward;
    }

    @Override
    public void run() {
        // A null or empty result array, or one whose first entry is null, disables both buttons
        // and shows "/ -".
        if (this.dialog.searchResults == null || this.dialog.searchResults.length == 0 || this.dialog.searchResults[0] == null) {
            this.dialog.nextButton.setEnabled(false);
            this.dialog.previousButton.setEnabled(false);
            this.dialog.searchField.setText("");
            this.dialog.rowCountLabel.setText("/ -");
        } else {
            this.dialog.nextButton.setEnabled(true);
            this.dialog.previousButton.setEnabled(true);
            // When the index is kept, one past the end (for example after a new, shorter result
            // list) resets to 0.
            if (this.forward == null && this.dialog.hiddenCount > this.dialog.searchResults.length - 1) {
                this.dialog.hiddenCount = 0;
            }
            if (this.forward != null) {
                if (!this.forward.booleanValue()) {
                    // With 3 results, index 2 plus one wraps to 0 and the field shows "1".
                    this.dialog.hiddenCount++;
                    if (this.dialog.hiddenCount > this.dialog.searchResults.length - 1) {
                        this.dialog.hiddenCount = 0;
                    }
                } else if (this.forward.booleanValue()) {
                    // With 3 results, index 0 minus one wraps to 2 and the field shows "3".
                    this.dialog.hiddenCount--;
                    if (this.dialog.hiddenCount < 0) {
                        this.dialog.hiddenCount = this.dialog.searchResults.length - 1;
                    }
                }
            }
            this.dialog.searchField.setText("" + (this.dialog.hiddenCount + 1));
            this.dialog.rowCountLabel.setText("/  " + this.dialog.searchResults.length);
            this.dialog.dumpProvider.setSelected(this.dialog.searchResults[this.dialog.hiddenCount]);
        }
    }
}
