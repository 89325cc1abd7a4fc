package imagestudio.actions;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceManager;

import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The main window's device table: one row per device of the DeviceManager, in its order.
 */
public class TableActions {
	private static final TableActions instance = new TableActions();
	private static final String[] COLUMNS = { "Name", "Type", "Serial", "Status" };
	private final DeviceTableModel model = new DeviceTableModel();
	private JTable deviceTable;

	public static TableActions getInstance() {
		return instance;
	}

	public synchronized JTable getDeviceTable() {
		if (deviceTable == null) {
			deviceTable = new JTable(model);
			deviceTable.setAutoCreateRowSorter(true);
			deviceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		return deviceTable;
	}

	/** Reads the devices again. */
	public void refresh() {
		model.fireTableDataChanged();
	}

	/** The device of the selected row, or null. */
	public Device getSelectedDevice() {
		JTable table = getDeviceTable();
		int row = table.getSelectedRow();
		if (row < 0) {
			return null;
		}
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
