package imagestudio.app.widget.infra;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A flat tool bar button showing only its icon.
 */
public class ToolBarButton extends JButton {

	public ToolBarButton(Icon icon) {
		super(icon);
		// Clicking leaves focus where it was; no border, only the rollover.
		setFocusable(false);
		setRolloverEnabled(true);
		setBorderPainted(false);
	}
}
