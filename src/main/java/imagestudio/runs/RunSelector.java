package imagestudio.runs;

import com.torlelin.lcmt.qcrest.Entity;
import com.torlelin.lcmt.qcrest.QCRestClient;

import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick one test run ("id: name") of the logged-in project.
 */
public class RunSelector {
	private final List<Entity> runs;

	public RunSelector(List<Entity> runs, QCRestClient client) {
		this.runs = runs;
	}

	/** The chosen run, or null when cancelled or nothing was chosen. */
	public Entity select() {
		String[] names = new String[runs.size()];
		for (int i = 0; i < names.length; i++) {
			// The label is "id: name", built from the first value of each field.
			names[i] = runs.get(i).getFields().getFirst("id") + ": " + runs.get(i).getFields().getFirst("name");
		}
		JList<String> list = new JList<String>(names);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The first run is preselected so OK picks it straight away. With no runs the list is
		// empty and the result is null.
		if (names.length > 0) {
			list.setSelectedIndex(0);
		}
		int option = JOptionPane.showConfirmDialog(null, new JScrollPane(list), "Select Test Run",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Cancel, closing the dialog or an empty selection all give null.
		if (option != JOptionPane.OK_OPTION || list.getSelectedIndex() < 0) {
			return null;
		}
		return runs.get(list.getSelectedIndex());
	}
}
