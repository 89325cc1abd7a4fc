/*
 * Swing table model for the report's test steps, with one row per step showing its position, an
 * editable description and the image from the step's first capture. Steps arrive in three ways:
 * new rows captured from the model's device, with ids taken from the recorder's event counter;
 * steps appended or inserted as given; or a whole list swapped in by setRows. Removal hides and
 * disposes each row's preview dialogs before the row is dropped. Every notification passes through
 * the overridden fireTableChanged, which re-applies the titles of visible preview dialogs, and a
 * registered listener enables the recorder's buttons only while rows exist. refreshColumns
 * rebuilds the column layout from the table's width arrays and keeps the user's description width.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;
import com.torlelin.image.roll.RollManager;
import com.torlelin.image.roll.RollRole;
import com.torlelin.image.undo.EditDescriptionEdit;

import imagestudio.ImageStudioApp;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class StepTableModel extends AbstractTableModel implements DeviceListener {
	/**
	 * Mirrors the toolbar's report toggle, and setEnabled pushes every change to the toolbar.
	 */
	private boolean enabled;
	/**
	 * Read by the mouse listener to find the device for preview dialogs; only
	 * setDeviceSerialNumber sets it, so it stays null until that is called.
	 */
	String deviceSerialNumber;
	/**
	 * Steps in display order; row i shows the number i + 1 whatever its stepId is.
	 */
	private ArrayList<TestStep> rows;
	/**
	 * The column count comes from this array; only index 1 is editable and every index above 1
	 * renders as an image.
	 */
	public static String[] columnNames = { "#", "Description", "Screenshot" };
	Device device;
	private static Logger _log = Logger.getLogger(StepTableModel.class);

	/**
	 * Registers with the DeviceManager singleton for device callbacks, and adds a listener that
	 * recomputes the recorder's button state on every model event.
	 */
	public StepTableModel(final Device device) {
		this.device = device;
		this.enabled = false;
		this.rows = new ArrayList();
		DeviceManager.getInstance().addListener(this);
		addTableModelListener(new StepTableModelListener(this));
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
		updateStudioState();
	}

	public void updateStudioState() {
		updateHasRowsState();
		// Reaches the toolbar through the application's frame, so this needs the main frame to
		// exist.
		ImageStudioApp.application.getFrame().getMainPanel().getToolBar().setReportEnabled(this.enabled);
	}

	public void updateHasRowsState() {
		if (getRowCount() > 0) {
			ReportRecorder.getInstance().setButtonsEnabled(true);
		} else {
			ReportRecorder.getInstance().setButtonsEnabled(false);
		}
	}

	void setDeviceSerialNumber(final String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	/**
	 * Reads the description width before the structure event, because a table that auto-creates
	 * columns from the model rebuilds its columns on that event and loses the width.
	 */
	public void refreshColumns() {
		final StepTable table = ReportRecorder.getInstance().view.getContentPanel().getTable();
		final int descriptionWidth = table.getColumnModel().getColumn(1).getWidth();
		fireTableStructureChanged();
		table.getTableHeader().setReorderingAllowed(false);
		final TableColumnModel columnModel = table.getColumnModel();
		int i;
		// Columns 0 and 1 take the min, max and resizable settings at their own index, and the
		// loop leaves i at 2 for the second loop.
		for (i = 0; i <= 1; i++) {
			columnModel.getColumn(i).setPreferredWidth(table.minWidths[i]);
			columnModel.getColumn(i).setMaxWidth(table.maxWidths[i]);
			columnModel.getColumn(i).setMinWidth(table.minWidths[i]);
			columnModel.getColumn(i).setResizable(table.resizable[i]);
		}
		final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		columnModel.getColumn(0).setCellRenderer(renderer);
		// Restores the width captured before the rebuild, so a description column the user resized
		// keeps its size.
		columnModel.getColumn(1).setWidth(descriptionWidth);
		// Every column from index 2 on shares the settings at index 2; with three column names,
		// only column 2 gets them.
		for (; i < getColumnCount(); i++) {
			columnModel.getColumn(i).setPreferredWidth(table.minWidths[2]);
			columnModel.getColumn(i).setMaxWidth(table.maxWidths[2]);
			columnModel.getColumn(i).setMinWidth(table.minWidths[2]);
			columnModel.getColumn(i).setResizable(table.resizable[2]);
		}
		fireTableDataChanged();
	}

	/**
	 * AbstractTableModel sends this event through the overridden fireTableChanged, which already
	 * refreshes all rows, so this repeats the title refresh for the one row.
	 */
	@Override
	public void fireTableCellUpdated(final int row, final int column) {
		super.fireTableCellUpdated(row, column);
		refreshTitle(row);
	}

	/**
	 * Every other fire method of AbstractTableModel ends here, so this override alone refreshes
	 * titles after any event, and it does so after all listeners have run.
	 */
	@Override
	public void fireTableChanged(final TableModelEvent e) {
		super.fireTableChanged(e);
		refreshAllTitles();
	}

	@Override
	public void fireTableDataChanged() {
		super.fireTableDataChanged();
		refreshAllTitles();
	}

	@Override
	public void fireTableRowsDeleted(final int firstRow, final int lastRow) {
		super.fireTableRowsDeleted(firstRow, lastRow);
		refreshAllTitles();
	}

	@Override
	public void fireTableRowsInserted(final int firstRow, final int lastRow) {
		super.fireTableRowsInserted(firstRow, lastRow);
		refreshAllTitles();
	}

	@Override
	public void fireTableRowsUpdated(final int firstRow, final int lastRow) {
		super.fireTableRowsUpdated(firstRow, lastRow);
		refreshAllTitles();
	}

	@Override
	public void fireTableStructureChanged() {
		super.fireTableStructureChanged();
		refreshAllTitles();
	}

	private void refreshAllTitles() {
		for (int i = 0; i < this.rows.size(); i++) {
			refreshTitle(i);
		}
	}

	/**
	 * Sets each visible preview dialog's title to its current value; any exception, such as an
	 * index past the end or a null devices map, is swallowed so a model event never fails because
	 * of a dialog.
	 */
	private void refreshTitle(final int i) {
		try {
			for (final CaptureSelection s : this.rows.get(i).devices.values()) {
				try {
					if ((s.getPreviewDialog() != null) && (s.getPreviewDialog().isVisible())) {
						s.getPreviewDialog().setTitle(s.getPreviewDialog().getTitle());
					}
				} catch (final Exception ex) {
				}
			}
		} catch (final Exception ex) {
		}
	}

	/**
	 * Walks from row2 down to row1 so that a removal doesn't shift indices still to be visited,
	 * and skips indices at or past the end; removeRows(3, 10) on 5 rows removes indices 4 then 3.
	 * The method ends with refreshColumns rather than a rows-deleted event.
	 */
	public void removeRows(final int row1, final int row2) {
		for (int i = row2; i >= row1; i--) {
			if (i + 1 <= this.rows.size()) {
				for (final CaptureSelection selection : this.rows.get(i).devices.values()) {
					// Each dialog is hidden, disposed and detached from its capture so it doesn't
					// outlive its row.
					if ((selection != null) && (selection.getPreviewDialog() != null)) {
						selection.getPreviewDialog().setVisible(false);
						selection.getPreviewDialog().dispose();
						selection.setPreviewDialog(null);
					}
				}
				this.rows.remove(i);
			}
		}
		refreshColumns();
	}

	public void clearRows() {
		final StepTable table = ReportRecorder.getInstance().view.getContentPanel().getTable();
		// Stops an open edit first, so the editor doesn't commit its text into a row index that is
		// about to vanish.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		// On an empty list this is removeRows(0, -1), which removes nothing but still refreshes
		// the columns.
		removeRows(0, this.rows.size() - 1);
		// Resets the id counter, so the next new step gets id 0.
		ReportRecorder.getInstance().eventCounter = 0;
	}

	/**
	 * Attaches a capture to an existing step found by stepId; an unknown id or a null serial is
	 * ignored without notice, and a serial already present replaces that device's earlier capture.
	 */
	public void addDeviceEntry(final StepData step) {
		TestStep found = null;
		for (final TestStep tmp : this.rows) {
			if (tmp.stepId == step.stepId) {
				found = tmp;
				break;
			}
		}
		if (found == null) {
			return;
		}
		if (step.deviceSerialNumber == null) {
			return;
		}
		found.devices.put(step.deviceSerialNumber, step.screenshot);
		fireTableDataChanged();
	}

	public int rowIndexOf(final int stepid) {
		for (int i = 0; i < getRowCount(); i++) {
			if (this.rows.get(i).stepId == stepid) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String getColumnName(final int column) {
		return columnNames[column];
	}

	@Override
	public boolean isCellEditable(final int row, final int column) {
		return column == 1;
	}

	/**
	 * Fires an update and records an undo step only when updateDescription reports a change; the
	 * old text is read first so the undo record can restore it.
	 */
	@Override
	public void setValueAt(final Object value, final int row, final int column) {
		if (column == 1) {
			final String orig = this.rows.get(row).getDescription();
			if (this.rows.get(row).updateDescription(value.toString(), true)) {
				fireTableCellUpdated(row, column);
				new EditDescriptionEdit(orig, value.toString(), row);
			}
		}
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		return this.rows.size();
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		// Column 0 reports Number, though refreshColumns replaces its renderer with a centred
		// default renderer; a negative index gets null.
		if (columnIndex == 0) {
			return Number.class;
		}
		if (columnIndex == 1) {
			return String.class;
		}
		if (columnIndex > 1) {
			return ImageIcon.class;
		}
		return null;
	}

	@Override
	public Object getValueAt(final int row, final int column) {
		Object retObj = null;
		try {
			// A row past the end yields an empty cell instead of an exception.
			if (row > getRowCount() - 1) {
				return null;
			}
			if (column == 0) {
				// Shows the 1-based position, not the stepId.
				return Integer.valueOf(row + 1);
			}
			if (column == 1) {
				final String desc = this.rows.get(row).getDescription();
				if ((desc == null) || (desc.isEmpty())) {
					return "";
				}
				// Apply backspace characters to the preceding text
				final StringBuilder sb = new StringBuilder(desc.length());
				// For example, "ab\bc" becomes "ac", and a backspace with nothing before it is
				// dropped, so "\bx" becomes "x".
				for (int i = 0; i < desc.length(); i++) {
					if (desc.charAt(i) != '\b') {
						sb.append(desc.charAt(i));
					} else if (sb.length() > 0) {
						sb.deleteCharAt(sb.length() - 1);
					}
				}
				return sb.toString();
			}
			if (this.rows.get(row).devices == null) {
				_log.error("No data found at row: " + row + ", column: " + column);
				return null;
			}
			if (this.rows.get(row).devices.values().isEmpty()) {
				return null;
			}
			// The screenshot column shows only the first capture returned by the devices map's
			// iterator.
			final CaptureSelection selection = this.rows.get(row).devices.values().iterator().next();
			if (selection == null) {
				return null;
			}
			final Image image = selection.getDisplayImage();
			if (image == null) {
				return null;
			}
			final RollRole role = selection.rollMode;
			// NO_ROLL and a role without an icon both fall through to a plain icon of the image.
			final ImageIcon roleIcon = RollRole.NO_ROLL.equals(role) ? null : RollManager.getInstance().getRoleIcon(role);
			if (roleIcon != null) {
				// Draw the screenshot centered in the cell with the role icon on top
				final StepTable table = ReportRecorder.getInstance().getView().getContentPanel().getTable();
				// The composite matches the current cell size, and the image is centred by offset:
				// in a 100×60 cell an 80×40 image is drawn at (10, 10), while a larger image gets
				// a negative offset and is clipped.
				final int width = table.getColumnModel().getColumn(column).getWidth();
				final int height = table.getRowHeight(row);

				final BufferedImage doubleBuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				final Graphics2D g = (Graphics2D) doubleBuffer.getGraphics();

				g.drawImage(image, (width - image.getWidth(null)) / 2, (height - image.getHeight(null)) / 2, null);
				// Drawn after the screenshot so the role icon sits on top, at the top-left corner.
				g.drawImage(roleIcon.getImage(), 0, 0, null);

				g.dispose();

				retObj = new ImageIcon(doubleBuffer);
			} else {
				retObj = new ImageIcon(image);
			}
		} catch (final IndexOutOfBoundsException x) {
			return null;
		}
		return retObj;
	}

	/**
	 * The argument is a stepId, not a row position; an unknown id makes rowIndexOf return -1, and
	 * get(-1) throws IndexOutOfBoundsException.
	 */
	public TestStep getRow(final int row) {
		return this.rows.get(rowIndexOf(row));
	}

	/**
	 * Returns the live list, so callers such as the mouse listener see and can change the model's
	 * own rows.
	 */
	public ArrayList<TestStep> getRows() {
		return this.rows;
	}

	public void setRows(final ArrayList<TestStep> rows) {
		// Clearing first disposes the old rows' dialogs; the new list is then kept as given, not
		// copied.
		clearRows();
		this.rows = rows;
		int maxid = -1;
		for (final TestStep s : this.rows) {
			// Tracks the highest stepId, so the counter continues after it: ids 0, 4 and 2 set it
			// to 5, and an empty list leaves maxid at -1, giving 0.
			maxid = maxid > s.stepId ? maxid : s.stepId;
		}
		refreshColumns();
		ReportRecorder.getInstance().eventCounter = (maxid + 1);
	}

	@Override
	public void onEvent(final Device device, final DeviceStatus status) {
	}

	public Set<Device> devices() {
		return new DeviceSet(this);
	}

	@Override
	public void onStart(final Device device) {
		// Only a device start triggers work (a column rebuild); the other device callbacks do
		// nothing.
		refreshColumns();
	}

	@Override
	public void onStop(final Device device) {
	}

	@Override
	public void onError(final Device device) {
	}

	public int appendNewRow() {
		return insertNewRow(getRowCount(), true);
	}

	public int insertNewRow(final int row, final boolean captureScreen) {
		Object o = null;
		// The screen is grabbed and the serial read even when captureScreen is false.
		final BufferedImage image = this.device.getScreen(true).getImage();
		final String deviceSerialNumber = this.device.getDeviceInfo().getSerialNumber();
		// Post-increment gives the step the counter's current value and moves the counter on by
		// one.
		final TestStep step = new TestStep(ReportRecorder.getInstance().eventCounter++);
		if (captureScreen) {
			step.devices.put(deviceSerialNumber, new CaptureSelection(image, null));
		}
		this.rows.add(row, step);
		fireTableRowsInserted(row, row);
		return row;
	}

	/**
	 * Keeps the step's own id and leaves the counter unchanged.
	 */
	public void insertRow(final TestStep step, final int row) {
		this.rows.add(row, step);
		fireTableRowsInserted(row, row);
	}

	public void appendRow(final TestStep step) {
		final JScrollPane sp = ReportRecorder.getInstance().view.getContentPanel().getScrollPane();
		// True when the view is within one row height of the bottom; for example, value 500 +
		// height 300 + row height 40 = 840 ≥ maximum 820, so the view follows the new row.
		final Boolean isScrolledDown = Integer.valueOf(sp.getVerticalScrollBar().getValue() + sp.getHeight()
				+ ReportRecorder.getInstance().getView().getContentPanel().getTable().getRowHeight()) >= Integer.valueOf(sp.getVerticalScrollBar().getMaximum());
		this.rows.add(getRowCount(), step);
		// Fires a full data change rather than a rows-inserted event.
		fireTableDataChanged();
		if (isScrolledDown.booleanValue()) {
			sp.getVerticalScrollBar().setValue(sp.getVerticalScrollBar().getMaximum());
		}
	}

	@Override
	public void onRestart(final Device device) {
	}
}
