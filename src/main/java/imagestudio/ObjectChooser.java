package imagestudio;

import com.torlelin.image.Domain;
import com.torlelin.image.ElementRecord;
import com.torlelin.imagestudio.model.ZoneManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Chooses which extracted elements go into which zone of the project.
 */
public class ObjectChooser extends BaseDialog {
	private final JList<ElementRecord> list;
	/**
	 * The zone names are read once, when the dialog is built.
	 */
	private final JComboBox<String> zoneCombo = new JComboBox<String>(ZoneManager.getInstance().getNames());
	private boolean approved = false;
	/**
	 * Stays true unless OK is pressed, so closing the window counts as cancelling.
	 */
	private boolean canceled = true;

	public ObjectChooser(List<ElementRecord> elements) {
		// Modal and without an owner, so it is centred on the screen.
		super(null, true);
		setTitle("Extract Elements");
		DefaultListModel<ElementRecord> model = new DefaultListModel<ElementRecord>();
		for (ElementRecord e : elements) {
			model.addElement(e);
		}
		list = new JList<ElementRecord>(model);
		// Every element starts selected.
		list.setSelectionInterval(0, model.size() - 1);
		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(dialogBorder);
		JPanel zone = new JPanel(new FlowLayout(FlowLayout.LEFT));
		zone.add(new JLabel("Zone:"));
		zone.add(zoneCombo);
		content.add(zone, BorderLayout.NORTH);
		content.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(panelBorder);
		JButton cancelButton = new JButton("Cancel");
		buttons.add(okButton);
		buttons.add(cancelButton);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		okButton.addActionListener(e -> {
			canceled = false;
			// Approved needs both a zone and at least one selected element; OK without them is
			// neither approved nor cancelled.
			approved = zoneCombo.getSelectedItem() != null && !list.isSelectionEmpty();
			dispose();
		});
		cancelButton.addActionListener(e -> dispose());
		pack();
		setLocationRelativeTo(null);
	}

	public boolean isCanceled() {
		return canceled;
	}

	public boolean isApproved() {
		return approved;
	}

	public Domain getTargetProject() {
		// The zone is looked up again by its name.
		return ZoneManager.getInstance().findByName((String) zoneCombo.getSelectedItem());
	}

	public List<ElementRecord> getSelectedElements() {
		return list.getSelectedValuesList();
	}
}
