package imagestudio.app.widget.infra;

import javax.swing.JToolBar;

/**
 * A fixed tool bar of the studio.
 */
public class BaseToolBar extends JToolBar {

	public BaseToolBar() {
		// Cannot be dragged out of its window; buttons highlight under the pointer.
		setFloatable(false);
		setRollover(true);
	}
}
