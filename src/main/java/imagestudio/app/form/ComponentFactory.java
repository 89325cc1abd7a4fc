package imagestudio.app.form;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wraps a form's field in a row of the form.
 */
public class ComponentFactory {

	public static JComponent createComponent(JComponent field) {
		// Transparent row: the form's background shows, with 2 px above and below and 4 px at the
		// sides.
		JPanel row = new JPanel(new BorderLayout());
		row.setOpaque(false);
		row.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		row.add(field, BorderLayout.CENTER);
		return row;
	}
}
