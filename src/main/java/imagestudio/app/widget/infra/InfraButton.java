package imagestudio.app.widget.infra;

import javax.swing.JButton;

/**
 * A flat tool button of a device window.
 */
public class InfraButton extends JButton {

	public InfraButton() {
		// Clicking leaves keyboard focus where it was; only the content is painted.
		setFocusable(false);
		setBorderPainted(false);
		setContentAreaFilled(false);
	}
}
