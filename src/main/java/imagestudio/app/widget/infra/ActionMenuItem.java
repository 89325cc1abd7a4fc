package imagestudio.app.widget.infra;

import javax.swing.JMenu;

/**
 * A menu item that opens a sub-menu of actions.
 */
public class ActionMenuItem extends JMenu {

	public ActionMenuItem() {
		// As a JMenu, it shows its items in a pop-up when chosen.
		super();
	}
}
