/*
 * A Swing table model that lists the tags of the currently selected ImageProject, one row each,
 * with name, record and preview columns. getInstance lazily creates a single shared instance. It
 * listens to project events to swap its container, and to list-selection events from the table's
 * ListSelectionModel. setSelectionModel must be called before the selection, move or navigation
 * methods are used. Rows come from the container's tags passed through the filter text, and
 * selectedRow indexes that filtered list. updatingSelection mutes valueChanged while the model
 * changes the selection itself, so those changes are not reported back to ProjectManager as user
 * picks.
 */
package com.torlelin.imagestudio.model;

import com.torlelin.device.DeviceType;
import com.torlelin.image.ComplexObject;
import com.torlelin.image.ElementRecord;
import com.torlelin.image.ImageItem;
import com.torlelin.image.ObjectSource;
import com.torlelin.utils.ProgressMonitor2;
import com.torlelin.utils.Resources;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class ObjectsTableModel extends AbstractTableModel implements
		ProjectListener, ListSelectionListener {

	/**
	 * An immutable shared empty result, returned whenever nothing is selected.
	 */
	public static final Set<ObjectSource> EMPTY_SET = Collections.emptySet();

	private static ObjectsTableModel instance = null;

	/**
	 * The column count follows this resource array, while getValueAt and getColumnClass only
	 * handle columns 0 to 2.
	 */
	private static String[] columnNames = Resources
			.getStringArray("objectsTable.ColumnNames[]");
	/**
	 * -1 means no row is selected; it indexes the filtered list, not the container's tags.
	 */
	private int selectedRow = -1;
	private ListSelectionModel selectionModel = null;
	private String filterText = null;
	private ImageProject container = null;

	// Flag for situations in which we need to update the table's selection,
	// but do not want any resulting ListSelectionEvents to change the selected
	// object.
	private boolean updatingSelection = false;

	private ObjectsTableModel() {
	}

	public static ObjectsTableModel getInstance() {
		if (instance == null)
			instance = new ObjectsTableModel();
		return instance;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		if (container == null)
			return 0;
		return filterObjects(getFilteredObjects()).size();
	}

	/**
	 * Builds the result in three case-insensitive passes. First come names starting with the text,
	 * then names containing it, then objects having an element whose originator name contains it.
	 * Each pass removes its matches from tags, so an object appears only once. With filter "bt",
	 * "btnOk" lands before "okBtn"; objects matching nothing are dropped. The passed list is
	 * itself modified, and a null or empty filter returns it unchanged.
	 */
	private ArrayList<ComplexObject> filterObjects(ArrayList<ComplexObject> tags) {
		if (filterText == null || filterText.isEmpty())
			return tags;
		ArrayList<ComplexObject> filtered = new ArrayList<ComplexObject>();

		// Matches by name (start of string)
		for (ComplexObject t : new ArrayList<ComplexObject>(tags)) {
			if (t.getName().toLowerCase().startsWith(filterText.toLowerCase())) {
				filtered.add(t);
				tags.remove(t);
			}
		}

		// Matches by name (contains)
		for (ComplexObject t : new ArrayList<ComplexObject>(tags)) {
			if (t.getName().toLowerCase().contains(filterText.toLowerCase())) {
				filtered.add(t);
				tags.remove(t);
			}
		}

		// matches by element type
		for (ComplexObject t : new ArrayList<ComplexObject>(tags)) {
			for (ImageItem i : t.getElements()) {
				if (i.getOriginator().name().toLowerCase()
						.contains(filterText.toLowerCase())) {
					filtered.add(t);
					tags.remove(t);
					// break stops after the first matching element, so an object is added only
					// once however many elements match.
					break;
				}
			}
		}

		return filtered;
	}

	private ArrayList<ComplexObject> getFilteredObjects() {
		return filterObjects(container.getTags());
	}

	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	/**
	 * Returns a position in the filtered list, found by equals, or -1 for null or an absent
	 * object.
	 */
	public int indexOfObject(ComplexObject obj) {
		if (obj == null)
			return -1;
		ArrayList<ComplexObject> tags = getFilteredObjects();
		for (int i = 0; i < tags.size(); i++) {
			if (tags.get(i).equals(obj))
				return i;
		}
		return -1;
	}

	@Override
	public Object getValueAt(int row, int column) {
		if (container == null)
			return null;

		ComplexObject tag = filterObjects(getFilteredObjects()).get(row);
		if (column == 0) {
			return tag.getName();
		} else if (column == 1) {
			return tag;
		} else if (column == 2) {
			// An object with elements is shown as its rendered image. Otherwise it gets a text
			// block with one "label key=value" line each for OCR text, native keys on Android,
			// iOS, BB and WP8, and the web key. The block is an empty string when none of these
			// apply.
			if (tag.getElements().size() > 0)
				return tag.createImage((Color) null);
			else {
				StringBuffer sb = new StringBuffer();
				if (tag.isOcrEnabled()) {
					if (tag.getText() != null && !tag.getText().isEmpty()) {
						String textValue = Resources
								.getString("objectsTable.textColumn")
								+ tag.getText() + "\n";
						sb.append(textValue);
					}
				}
				if (tag.hasNativeValue(DeviceType.ANDROID)) {
					String nativeValue = Resources
							.getString("objectsTable.nativeColumn")
							+ tag.getNativeKey(DeviceType.ANDROID)
							+ "="
							+ tag.getNativeValue(DeviceType.ANDROID) + "\n";
					sb.append(nativeValue);
				}
				if (tag.hasNativeValue(DeviceType.IOS)) {
					String nativeValue = Resources
							.getString("objectsTable.nativeIosColumn")
							+ tag.getNativeKey(DeviceType.IOS)
							+ "="
							+ tag.getNativeValue(DeviceType.IOS) + "\n";
					sb.append(nativeValue);
				}
				if (tag.hasNativeValue(DeviceType.BB)) {
					String nativeValue = Resources
							.getString("objectsTable.nativeBbColumn")
							+ tag.getNativeKey(DeviceType.BB)
							+ "=" + tag.getNativeValue(DeviceType.BB) + "\n";
					sb.append(nativeValue);
				}
				if (tag.hasNativeValue(DeviceType.WP8)) {
					String nativeValue = Resources
							.getString("objectsTable.nativeWpColumn")
							+ tag.getNativeKey(DeviceType.WP8)
							+ "=" + tag.getNativeValue(DeviceType.WP8) + "\n";
					sb.append(nativeValue);
				}
				if (tag.hasWebValue()) {
					String webValue = Resources
							.getString("objectsTable.webColumn")
							+ tag.getWebKey() + "=" + tag.getWebValue() + "\n";
					sb.append(webValue);
				}
				return sb.toString();
			}
		}
		return null;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// Only a non-empty name is applied. If applyName accepts it, the container is flagged as
		// changed, the selection is refreshed and the zone is told about the rename. The row is
		// repainted in every case.
		if (column == 0 && value != null && !value.toString().isEmpty()) {
			ArrayList<ComplexObject> objs = filterObjects(getFilteredObjects());
			// Guards against a row index that no longer exists after the filtered list shrank.
			if (objs.size() <= row)
				return;
			ComplexObject obj = objs.get(row);
			if (obj.applyName(value.toString(), true, false)) {
				container.setChanged(true);
				ProjectManager.getInstance().updateSelection(container);
				ZoneManager.getInstance().checkDefaultName(obj);
				ZoneManager.getInstance().markForSave(obj);
			}
		}
		fireTableRowsUpdated(row, row);
	}

	@Override
	public Class<?> getColumnClass(int c) {
		if (c == 0) {
			return String.class;
		} else if (c == 1) {
			return ElementRecord.class;
		} else if (c == 2) {
			return Object.class;
		}
		return null;
	}

	private void setContainer(ImageProject container) {
		this.container = container;
		this.selectedRow = -1;
		// The flag is set because the table may clear its selection during the refresh, and that
		// must not select anything in ProjectManager.
		updatingSelection = true;
		fireTableDataChanged();
		updatingSelection = false;
	}

	public boolean containsObject(ComplexObject tag) {
		// Compares the tag against layers, not tags; requires a non-null container.
		for (ObjectSource layer : container.getLayers()) {
			if (tag.equals(layer)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// No cell is editable through the table, so setValueAt runs only when called directly.
		return false;
	}

	public Set<ObjectSource> getSelectedObjects() {
		if (selectedRow == -1 || container == null)
			return EMPTY_SET;
		// upper holds the minimum and lower the maximum selection index, so the loop runs from the
		// first to the last selected row.
		int upper = selectionModel.getMinSelectionIndex();
		int lower = selectionModel.getMaxSelectionIndex();
		if (upper == -1)
			return EMPTY_SET;
		Set<ObjectSource> result = new HashSet<ObjectSource>();
		ArrayList<ComplexObject> tags = getFilteredObjects();
		for (int i = upper; i <= lower; i++) {
			if (selectionModel.isSelectedIndex(i)) {
				ComplexObject t = tags.get(i);
				if (t == null)
					continue;
				// Each selected tag is mapped to the layer that holds it; tags sharing one layer
				// collapse into a single set entry.
				int index = container.indexOfTag(t);
				if (index > -1) {
					result.add(container.getLayers().get(index));
				}
			}
		}
		return result;
	}

	public ComplexObject getSelectedObject() {
		if (selectedRow == -1)
			return null;
		// Indexes the filtered list with selectedRow, which is reset whenever the list changes.
		return getFilteredObjects().get(selectedRow);
	}

	public void replaceSelectedObject(ComplexObject newObject) {
		// The new object takes the old one's layer position, and the same row is reselected
		// afterwards.
		int index = container.getLayers().indexOf(getSelectedObject());
		container.getLayers().remove(getSelectedObject());
		container.getLayers().add(index, newObject);
		fireTableDataChanged();
		if (selectionModel != null)
			selectionModel.setSelectionInterval(selectedRow, selectedRow);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Ignores events caused by the model's own selection changes.
		if (updatingSelection)
			return;
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		int lead = lsm.getLeadSelectionIndex();
		if (lead == -1)
			return;
		// A lead beyond the filtered rows means the selection is stale, so it is cleared.
		if (lead >= getFilteredObjects().size()) {
			lsm.clearSelection();
			return;
		}
		// ProjectManager is notified only when the lead row moves; extending a selection without
		// moving the lead sends nothing.
		if (lead != selectedRow) {
			selectedRow = lead;
			ProjectManager.getInstance().selectObjects(
					getSelectedItems(getFilteredObjects(), e));
		}
	}

	/**
	 * Collects the selected rows in order but puts the lead first: rows 1 to 3 with lead 2 give
	 * row 2, row 1, row 3.
	 */
	private ComplexObject[] getSelectedItems(ArrayList<ComplexObject> tags,
			ListSelectionEvent e) {
		ListSelectionModel lsm = (ListSelectionModel) e.getSource();
		LinkedList<ComplexObject> result = new LinkedList<ComplexObject>();
		for (int i = lsm.getMinSelectionIndex(); i <= lsm.getMaxSelectionIndex(); i++) {
			if (lsm.isSelectedIndex(i)) {
				ComplexObject t = tags.get(i);
				if (t != null) {
					if (selectedRow == i)
						result.addFirst(t);
					else
						result.addLast(t);
				}
			}
		}
		return result.toArray(new ComplexObject[result.size()]);
	}

	private boolean hasFilterText() {
		return filterText != null && !filterText.isEmpty();
	}

	public boolean hasPreviousObject() {
		// With filter text present, prev/next are disabled, because selectedRow then indexes the
		// filtered list rather than getTags.
		if (selectedRow < 0 || hasFilterText())
			return false;
		return container.indexOfTag(container.getTags().get(selectedRow)) > 0;
	}

	public boolean hasNextObject() {
		if (selectedRow < 0 || hasFilterText())
			return false;
		ComplexObject t = container.getTags().get(selectedRow);
		// Compares the position of the tag's layer, not its row, with the last layer index.
		return container.indexOfTag(t) < container.getLayers().size() - 1;
	}

	/**
	 * Moves the layer that holds the selected tag one place earlier. Because a layer can hold
	 * several objects, the repainted rows and the new selection span all of them. The lead object
	 * is then reported to ProjectManager explicitly, since the flag mutes valueChanged. Callers
	 * should first check hasPreviousObject, since at layer 0 the insert at -1 throws
	 * IndexOutOfBoundsException.
	 */
	public void moveSelectedUp() {
		final ComplexObject lastSelectedObject = container.getTags().get(
				selectedRow);
		int index = container.indexOfTag(lastSelectedObject);
		ObjectSource object = container.getLayers().remove(index);
		List<ComplexObject> objects = object.getObjects();
		int oldLast = container.lastIndexOfTag(objects.get(objects.size() - 1));
		container.getLayers().add(index - 1, object);
		selectedRow = container.lastIndexOfTag(lastSelectedObject);
		container.setChanged(true);
		ProjectManager.getInstance().updateSelection(container);
		updatingSelection = true;
		fireTableRowsUpdated(selectedRow, oldLast);
		int newSelectionLower = container.lastIndexOfTag(object.getObjects()
				.get(0));
		int newSelectionUpper = container.lastIndexOfTag(objects.get(objects
				.size() - 1));
		selectionModel.setSelectionInterval(newSelectionLower,
				newSelectionUpper);
		updatingSelection = false;
		ProjectManager.getInstance().selectObjects(lastSelectedObject);
	}

	/**
	 * Mirrors moveSelectedUp but reinserts the layer one place later; hasNextObject should be
	 * checked first.
	 */
	public void moveSelectedDown() {
		final ComplexObject lastSelectedObject = container.getTags().get(selectedRow);
		int index = container.indexOfTag(lastSelectedObject);
		ObjectSource object = container.getLayers().remove(index);
		List<ComplexObject> objects = object.getObjects();
		ComplexObject firstObject = object.getObjects().get(0);
		container.getLayers().add(index + 1, object);
		int oldFirst = container.lastIndexOfTag(firstObject);
		selectedRow = container.lastIndexOfTag(lastSelectedObject);
		container.setChanged(true);
		updatingSelection = true;
		ProjectManager.getInstance().updateSelection(container);
		fireTableRowsUpdated(oldFirst, selectedRow);
		int newSelectionLower = container.lastIndexOfTag(object.getObjects().get(0));
		int newSelectionUpper = container.lastIndexOfTag(objects.get(objects.size() - 1));
		selectionModel.setSelectionInterval(newSelectionLower, newSelectionUpper);
		updatingSelection = false;
		ProjectManager.getInstance().selectObjects(lastSelectedObject);
	}

	public boolean hasMultipleObjects() {
		return getFilteredObjects().size() > 1;
	}

	public void next() {
		// Wraps to row 0 at the last layer or while filtering. The table selection is updated with
		// events muted, so ProjectManager is not notified.
		if (hasNextObject())
			selectedRow++;
		else
			selectedRow = 0;
		updatingSelection = true;
		selectionModel.setSelectionInterval(selectedRow, selectedRow);
		updatingSelection = false;
	}

	public void selectPrevious() {
		// Wraps to the last filtered row at the first layer or while filtering; the table is
		// updated with events muted.
		if (hasPreviousObject())
			selectedRow--;
		else
			selectedRow = getFilteredObjects().size() - 1;
		updatingSelection = true;
		selectionModel.setSelectionInterval(selectedRow, selectedRow);
		updatingSelection = false;
	}

	public void setFilterText(String filterText) {
		// A new filter changes row positions, so the selected row is dropped before the table
		// refreshes.
		this.filterText = filterText;
		this.selectedRow = -1;
		updatingSelection = true;
		fireTableDataChanged();
		updatingSelection = false;
	}

	@Override
	public void onProjectChanged(Project project, ProgressMonitor2 monitor) {
		// Only the row index is reset; the container itself is swapped through onSelectionChanged.
		selectedRow = -1;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onSceneChanged(SceneInfo collect) {
	}

	@Override
	public void onSelectedObjects(ComplexObject[] objects) {
		// Only an empty selection clears the row; a non-empty one leaves the row to valueChanged.
		if (objects == null || objects.length == 0)
			selectedRow = -1;
	}

	@Override
	public void onSelectionChanged(ImageProject container) {
		setContainer(container);
	}

	@Override
	public void onSelectionUpdated(ImageProject container) {
	}

	@Override
	public void onMessage(String message) {
	}

	public void setSelectionModel(ListSelectionModel selectionModel) {
		this.selectionModel = selectionModel;
	}

	@Override
	public boolean confirmClose(boolean exit) {
		return true;
	}

	public void clearSelection() {
		// Throws NullPointerException if setSelectionModel was never called.
		selectionModel.clearSelection();
	}
}
