package imagestudio.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceManager;
import com.torlelin.device.DeviceStatus;

import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The main window's device table: one row per device of the DeviceManager, in its order; it reads them
 * again when a device is added, removed or changes status.
 */
public class TableActions implements DeviceListener {
	private static final TableActions instance = new TableActions();
	private static final String[] COLUMNS = { "Name", "Type", "Serial", "Status" };
	private final DeviceTableModel model = new DeviceTableModel();
	private JTable deviceTable;
	/**
	 * The row count at the last refresh. It is 0 until then, so the first status event reads all
	 * devices.
	 */
	private int shownRows;

	public static TableActions getInstance() {
		return instance;
	}

	public synchronized JTable getDeviceTable() {
		if (deviceTable == null) {
			deviceTable = new JTable(model);
			deviceTable.setAutoCreateRowSorter(true);
			deviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// The listener is added only once, together with the table.
			DeviceManager.getInstance().addListener(this);
		}
		return deviceTable;
	}

	/** Reads the devices again. */
	public void refresh() {
		// Taken before the change is fired, so it counts the rows the table is about to show.
		shownRows = model.getRowCount();
		model.fireTableDataChanged();
	}

	/**
	 * A status change repaints the device's row (the selection stays); a device added, edited or removed, or one
	 * that the table does not show yet (its status told before the table read it), reads them all.
	 */
	@Override
	public void onEvent(Device device, DeviceStatus status) {
		// Handled on the event thread, where the table reads the model.
		SwingUtilities.invokeLater(() -> {
			int row = DeviceManager.getInstance().getDevices().indexOf(device);
			if (row >= 0 && row < shownRows) {
				model.fireTableRowsUpdated(row, row);
			} else {
				refresh();
			}
		});
	}

	@Override
	public void onStart(Device device) {
		SwingUtilities.invokeLater(this::refresh);
	}

	@Override
	public void onStop(Device device) {
		SwingUtilities.invokeLater(this::refresh);
	}

	@Override
	public void onError(Device device) {
		SwingUtilities.invokeLater(this::refresh);
	}

	@Override
	public void onRestart(Device device) {
	}

	/** The device of the selected row, or null. */
	public Device getSelectedDevice() {
		JTable table = getDeviceTable();
		int row = table.getSelectedRow();
		if (row < 0) {
			return null;
		}
		// Converted to a model row, since the table can be sorted.
		return DeviceManager.getInstance().getDeviceAt(table.convertRowIndexToModel(row));
	}

	static class DeviceTableModel extends AbstractTableModel {
		private List<Device> devices() {
			return DeviceManager.getInstance().getDevices();
		}

		@Override
		public int getRowCount() {
			return devices().size();
		}

		@Override
		public int getColumnCount() {
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		@Override
		public Object getValueAt(int row, int column) {
			List<Device> list = devices();
			// The device list can shrink before the table reads it again. Such a row shows empty.
			if (row >= list.size()) {
				return null;
			}
			Device d = list.get(row);
			switch (column) {
			case 0:
				return d.getDeviceInfo().getName();
			case 1:
				return d.getDeviceType();
			case 2:
				return d.getDeviceInfo().getSerialNumber();
			default:
				return d.getStatus();
			}
		}
	}
}
