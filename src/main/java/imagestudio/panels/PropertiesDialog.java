package imagestudio.panels;

import com.torlelin.image.ElementRecord;
import com.torlelin.imagestudio.model.ImageProject;

import imagestudio.BaseDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits the name of an element before it is added to a zone.
 */
public class PropertiesDialog extends BaseDialog {
	private final JTextField nameField = new JTextField(24);
	/**
	 * Stays true unless OK is accepted, so closing the dialog by its frame counts as cancel.
	 */
	private boolean canceled = true;

	public PropertiesDialog(Frame owner, ElementRecord element, ImageProject project) {
		// Modal: setVisible(true) blocks until the dialog is disposed, after which isCanceled can
		// be read.
		super(owner, true);
		nameField.setText(element.getName());
		JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
		fields.add(new JLabel("Zone:"));
		fields.add(new JLabel(project == null ? "" : project.getName()));
		fields.add(new JLabel("Name:"));
		fields.add(nameField);
		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(dialogBorder);
		content.add(fields, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(panelBorder);
		JButton cancelButton = new JButton("Cancel");
		// okButton comes from BaseDialog.
		buttons.add(okButton);
		buttons.add(cancelButton);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		okButton.addActionListener(e -> {
			// Blank or whitespace-only names are rejected, and the dialog stays open.
			if (nameField.getText().trim().isEmpty()) {
				JOptionPane.showMessageDialog(this, "The name can't be empty.", getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			canceled = false;
			dispose();
		});
		cancelButton.addActionListener(e -> dispose());
		getRootPane().setDefaultButton(okButton);
		pack();
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** Gives the element the entered name. */
	public void updateElement(ElementRecord element) {
		// Stores the trimmed text, so "  logo " becomes "logo". Meant to be used after isCanceled
		// returns false.
		element.setName(nameField.getText().trim());
	}
}
