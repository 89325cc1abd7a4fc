package imagestudio;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Base of the studio's dialogs: the shared borders and the OK / retry buttons that subclasses lay out.
 */
public class BaseDialog extends JDialog {
	/**
	 * Static borders are shared by every dialog. The protected ones below are per instance, so a
	 * subclass can replace them before laying out.
	 */
	public static final Border BORDER = BorderFactory.createEmptyBorder(8, 8, 8, 8);
	public static final Border defaultBorder = BorderFactory.createLineBorder(Color.GRAY);

	protected Border dialogBorder = BorderFactory.createEmptyBorder(12, 12, 12, 12);
	protected Border panelBorder = BorderFactory.createEmptyBorder(8, 0, 0, 0);
	protected Border contentBorder = BorderFactory.createEmptyBorder(8, 8, 8, 8);
	protected Border buttonBarBorder = BorderFactory.createEmptyBorder(8, 0, 0, 0);
	protected Border scrollBorder = BorderFactory.createEmptyBorder();
	protected Color panelBackground = UIManager.getColor("Panel.background");
	/**
	 * Created here, but each subclass places the buttons and gives them their actions.
	 */
	protected JButton okButton = new JButton("OK");
	protected JButton retryButton = new JButton("Retry");

	public BaseDialog(Window owner, boolean modal) {
		// Modal means APPLICATION_MODAL, which blocks every window of the application; the owner
		// may be null.
		super(owner, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
		// Close box and Escape both dispose the dialog, as the subclasses' Cancel buttons do.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/** When on, Escape closes the dialog as its close box does. */
	public void setCloseOnEscape(boolean close) {
		KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		if (!close) {
			// Only the key binding is removed; the action stays in the action map but nothing
			// reaches it.
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(escape);
			return;
		}
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "closeOnEscape");
		getRootPane().getActionMap().put("closeOnEscape", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Posts a closing event instead of disposing, so window listeners and the close
				// operation run just as for the close box.
				dispatchEvent(new WindowEvent(BaseDialog.this, WindowEvent.WINDOW_CLOSING));
			}
		});
	}
}
