package imagestudio.app.forms.widgets;

import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * The dialog of a tool's form; its operation buttons go in createButtonPanel().
 */
public class FormDialog extends JDialog {

	/**
	 * When modal, setVisible(true) blocks until the dialog closes; owner is the window it belongs
	 * to.
	 */
	public FormDialog(Frame owner, boolean modal) {
		super(owner, modal);
	}

	/** A right-aligned strip for the form's buttons. */
	public JPanel createButtonPanel() {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		return panel;
	}
}
