package imagestudio.app.gui.swing.components.panels.content;

import imagestudio.app.gui.swing.components.panels.content.entries.list.model.items.FieldEntry;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * A list of entries beside the component of the entry chosen in it.
 */
public class FormContentPanel extends JPanel {
	private final DefaultListModel<FieldEntry> entries = new DefaultListModel<FieldEntry>();
	private final JList<FieldEntry> list = new JList<FieldEntry>(entries);
	private final JPanel view = new JPanel(new BorderLayout());

	public FormContentPanel() {
		super(new BorderLayout());
		list.addListSelectionListener(e -> {
			FieldEntry entry = list.getSelectedValue();
			// Skips events while the selection is still changing and when nothing is selected.
			if (!e.getValueIsAdjusting() && entry != null) {
				showComponent(entry.getComponent());
			}
		});
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), view), BorderLayout.CENTER);
	}

	/**
	 * Adds an entry; the component is shown in a scroll pane when scrollable. The detail and
	 * selected arguments are kept for the entry's later use.
	 */
	public FieldEntry addEntry(String title, Icon icon, JComponent component, Object detail, boolean selected, boolean scrollable) {
		// When scrollable, the entry keeps the scroll pane, so getComponent returns it rather than
		// the component passed in.
		FieldEntry entry = new FieldEntry(title, icon, scrollable ? new JScrollPane(component) : component);
		entries.addElement(entry);
		if (selected) {
			// This fires the selection listener, which shows the entry's component.
			list.setSelectedValue(entry, true);
		}
		return entry;
	}

	public void showComponent(JComponent component) {
		// One component at a time: the previous one is removed.
		view.removeAll();
		view.add(component, BorderLayout.CENTER);
		view.revalidate();
		view.repaint();
	}
}
