package imagestudio;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.locator.DumpSelector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The layout being built from the object spy: the elements added with "Add to Layout" (type,
 * xpath, web or native), which can be removed or copied as a list of locators.
 */
public class SpyPopupWindow extends JDialog {
	private final AbstractDevice device;
	/**
	 * Cells are read-only. Rows change only through addElement and Remove.
	 */
	private final DefaultTableModel model = new DefaultTableModel(new Object[] { "Type", "XPath", "Context" }, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private final JTable table = new JTable(model);

	public SpyPopupWindow(Window owner, DumpSelector dumpProvider, AbstractDevice device) {
		super(owner, "Layout");
		this.device = device;
		JPanel content = new JPanel(new BorderLayout());
		JScrollPane scroll = new JScrollPane(table);
		scroll.setPreferredSize(new Dimension(480, 160));
		content.add(scroll, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton remove = new JButton("Remove");
		remove.addActionListener(e -> {
			int[] rows = table.getSelectedRows();
			// Rows are removed from the last selected upward, so the indexes of those still to be
			// removed stay valid.
			for (int i = rows.length - 1; i >= 0; i--) {
				model.removeRow(table.convertRowIndexToModel(rows[i]));
			}
		});
		JButton copy = new JButton("Copy");
		copy.addActionListener(e -> java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new StringSelection(getLocators()), null));
		buttons.add(remove);
		buttons.add(copy);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
	}

	public void addElement(String type, String xpath, boolean web) {
		// An xpath already listed is not added again, whatever its type. The xpath must not be
		// null.
		for (int i = 0; i < model.getRowCount(); i++) {
			if (xpath.equals(model.getValueAt(i, 1))) {
				return;
			}
		}
		model.addRow(new Object[] { type, xpath, web ? "WEB" : "NATIVE" });
	}

	/** One "CONTEXT xpath" line per element. */
	public String getLocators() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < model.getRowCount(); i++) {
			// A web row with xpath //a gives "WEB //a" and a newline. With no rows the result is
			// empty.
			sb.append(model.getValueAt(i, 2)).append(' ').append(model.getValueAt(i, 1)).append('\n');
		}
		return sb.toString();
	}

	public void refresh() {
		setTitle("Layout (" + model.getRowCount() + ") - " + device);
		table.revalidate();
		repaint();
	}
}
