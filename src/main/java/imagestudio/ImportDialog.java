package imagestudio;

import com.torlelin.image.ComplexObject;
import com.torlelin.image.ElementRecord;
import com.torlelin.imagestudio.model.ImageProject;
import com.torlelin.imagestudio.model.ZoneManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * Imports an element into a zone: either as a new element whose properties are edited next, or
 * merged into an element the zone already has.
 */
public class ImportDialog extends BaseDialog {
	private final JComboBox<ImageProject> zoneCombo;
	private final JRadioButton newButton = new JRadioButton("Add as a new element and edit its properties");
	private final JRadioButton mergeButton = new JRadioButton("Merge into an existing element");
	private final DefaultListModel<ElementRecord> elements = new DefaultListModel<ElementRecord>();
	private final JList<ElementRecord> elementList = new JList<ElementRecord>(elements);
	/**
	 * Stays true unless OK is pressed, so closing the window counts as cancelling.
	 */
	private boolean canceled = true;

	public ImportDialog(Frame owner, boolean modal, boolean merge, ImageProject project) {
		super(owner, modal);
		// The zones are read once, when the dialog is built.
		zoneCombo = new JComboBox<ImageProject>(ZoneManager.getInstance().getZones().toArray(new ImageProject[0]));
		if (project != null) {
			// A project that is not among the listed zones leaves the combo's selection as it was.
			zoneCombo.setSelectedItem(project);
		}
		ButtonGroup group = new ButtonGroup();
		group.add(newButton);
		group.add(mergeButton);
		(merge ? mergeButton : newButton).setSelected(true);
		// Every change of zone refills the element list from that zone.
		zoneCombo.addActionListener(e -> loadElements());
		mergeButton.addChangeListener(e -> elementList.setEnabled(mergeButton.isSelected()));
		// Set here too, since the change listener only reacts to later changes.
		elementList.setEnabled(merge);
		loadElements();

		JPanel options = new JPanel(new GridLayout(3, 1, 4, 4));
		options.add(zoneCombo);
		options.add(newButton);
		options.add(mergeButton);
		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(dialogBorder);
		content.add(options, BorderLayout.NORTH);
		content.add(new JScrollPane(elementList), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(panelBorder);
		JButton cancelButton = new JButton("Cancel");
		buttons.add(okButton);
		buttons.add(cancelButton);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		okButton.addActionListener(e -> {
			// OK with no zone selected still reports the dialog as cancelled.
			canceled = zoneCombo.getSelectedItem() == null;
			dispose();
		});
		cancelButton.addActionListener(e -> dispose());
		pack();
	}

	private void loadElements() {
		// Cleared first so elements of the previous zone never stay listed.
		elements.clear();
		ImageProject project = getSelectedProject();
		if (project != null) {
			for (ComplexObject o : project.getTags()) {
				// Only ElementRecord tags can be merged into; other tags are skipped.
				if (o instanceof ElementRecord) {
					elements.addElement((ElementRecord) o);
				}
			}
		}
	}

	public boolean isCanceled() {
		return canceled;
	}

	public boolean isEditPropertiesSelected() {
		return newButton.isSelected();
	}

	public ImageProject getSelectedProject() {
		return (ImageProject) zoneCombo.getSelectedItem();
	}

	public List<ElementRecord> getSelectedElements() {
		// Taken from the list whether or not merge mode is selected.
		return elementList.getSelectedValuesList();
	}
}
