package imagestudio.app.gui.swing.components.panels.content.entries.list.model.items;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * One entry of a content panel: a title, an icon and the component it shows.
 */
public class FieldEntry {
	private final String title;
	private final Icon icon;
	private final JComponent component;

	public FieldEntry(String title, Icon icon, JComponent component) {
		this.title = title;
		this.icon = icon;
		this.component = component;
	}

	public String getTitle() {
		return title;
	}

	public Icon getIcon() {
		return icon;
	}

	public JComponent getComponent() {
		return component;
	}

	/**
	 * The list draws entries through toString, so the title is the text of each row.
	 */
	@Override
	public String toString() {
		return title;
	}
}
