package imagestudio.app.forms;

import imagestudio.app.layout.LabeledRow;

import javax.swing.JComponent;

/**
 * Rows of the operation forms.
 */
public class PanelUtils {

	/** A row with the label before the editor. */
	public static JComponent createRow(String label, JComponent editor) {
		// A null label gives an empty label; the label column has a fixed width.
		return LabeledRow.of(label, editor);
	}
}
