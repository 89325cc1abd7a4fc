package com.torlelin.image.report;

import com.torlelin.device.Device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

import org.apache.log4j.Logger;

/**
 * The report's step table (columns #, Description, Screenshot). Each device records into its own
 * step model; screenshots are shown as thumbnails of one row height by the screenshot column width.
 * The mouse listener opens previews and builds the row popup menu from the fields below.
 */
@SuppressWarnings("serial")
public class StepTable extends JTable {

	static final Logger _log = Logger.getLogger(StepTable.class);

	/**
	 * Per column: #, Description, Screenshot. The screenshot column has a fixed width of 120.
	 */
	final int[] minWidths = { 30, 120, 120 };
	final int[] maxWidths = { 50, Integer.MAX_VALUE, 120 };
	final boolean[] resizable = { false, true, false };

	/**
	 * ConcurrentHashMap rejects null keys and values, so every device and model here must be
	 * non-null.
	 */
	final Map<Device, StepTableModel> deviceModels = new ConcurrentHashMap<Device, StepTableModel>();

	final StepTable self = this;
	CaptureSelection selectedScreenshot;
	JPopupMenu popupMenu;
	JMenuItem copyItem;
	JMenuItem clearItem;
	JMenuItem pasteItem;
	JMenuItem deleteItem;

	public StepTable() {
		// 80 is also the thumbnail height.
		setRowHeight(80);
		addMouseListener(new StepTableMouseListener(this));
	}

	public StepTableModel getTableModel() {
		// Throws ClassCastException if a model of another type has been set.
		return (StepTableModel) getModel();
	}

	public int getDefaultWidth() {
		// The screenshot column's width, 120.
		return minWidths[2];
	}

	public int getVisibleHeight() {
		return getVisibleRect().height;
	}
}
