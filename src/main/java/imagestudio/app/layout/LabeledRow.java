package imagestudio.app.layout;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A form row: a fixed-width label and the field beside it.
 */
public class LabeledRow {
	private static final int LABEL_WIDTH = 140;

	public static JComponent of(String label, JComponent field) {
		// 8 px between label and field.
		JPanel row = new JPanel(new BorderLayout(8, 0));
		row.setOpaque(false);
		row.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
		JLabel l = new JLabel(label == null ? "" : label);
		// Only the width is fixed, at 140 px, so fields line up across rows; longer labels are
		// cut.
		l.setPreferredSize(new Dimension(LABEL_WIDTH, l.getPreferredSize().height));
		row.add(l, BorderLayout.WEST);
		row.add(field, BorderLayout.CENTER);
		return row;
	}
}
