/*
 * Recomputes whether the recorder's buttons are enabled each time the step table model fires any
 * change event.
 */
package com.torlelin.image.report;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class StepTableModelListener implements TableModelListener {
	final StepTableModel model;

	StepTableModelListener(final StepTableModel model) {
		this.model = model;
	}

	@Override
	public void tableChanged(final TableModelEvent e) {
		this.model.updateHasRowsState();
	}
}
