package imagestudio.app.widget.infra;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A table with striped rows and no grid.
 */
public class StyledTable extends JTable {
	private static final Color STRIPE = new Color(0xF4F6F8);

	/** Renders cells on alternating backgrounds, with the value's text as tool tip. */
	public static final TableCellRenderer DEFAULT_RENDERER = new DefaultTableCellRenderer() {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			// The superclass sets text, colours and selection; only the unselected background
			// changes after it.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (!isSelected) {
				// Even view rows keep the table's background, odd ones the stripe, so stripes
				// follow sorting.
				setBackground(row % 2 == 0 ? table.getBackground() : STRIPE);
			}
			setToolTipText(value == null ? null : value.toString());
			return this;
		}
	};

	public StyledTable() {
		setShowGrid(false);
		setFillsViewportHeight(true);
	}
}
