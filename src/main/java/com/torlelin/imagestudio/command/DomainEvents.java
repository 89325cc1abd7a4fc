package com.torlelin.imagestudio.command;

import com.torlelin.imagestudio.model.ObjectsTableModel;

/**
 * Announces changes of the zones (domains) to the studio: the objects table is redrawn.
 */
public class DomainEvents {
	private static final DomainEvents instance = new DomainEvents();

	public static DomainEvents getInstance() {
		return instance;
	}

	public void fireTableDataChanged() {
		// The whole objects table is redrawn, and no finer change event is sent.
		ObjectsTableModel.getInstance().fireTableDataChanged();
	}

	/** A zone was saved under a new name. */
	public void domainRenamed(String oldName, String newName) {
		fireTableDataChanged();
	}
}
