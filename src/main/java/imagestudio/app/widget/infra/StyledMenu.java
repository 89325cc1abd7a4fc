package imagestudio.app.widget.infra;

import javax.swing.BorderFactory;

/**
 * A sub-menu item with the studio's padding.
 */
public class StyledMenu extends ActionMenuItem {

	public StyledMenu() {
		// 4 px above and below, 2 px on the right, none on the left.
		setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 2));
	}
}
