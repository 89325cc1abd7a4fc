package imagestudio.scriptbuilder;

import com.torlelin.imagestudio.command.Command2;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The script editor: the list of the script's commands, and the recording state. The context of
 * the script (NATIVE_APP / WEBVIEW_1) is the last one set through setCurrentContext.
 */
public class ScriptBuilder extends JPanel {
	private static ScriptBuilder instance;
	private final JList<Command2> list = new JList<Command2>(ScriptModel.getInstance());
	private final JLabel status = new JLabel(" ");
	/**
	 * Volatile so a change made on one thread is seen by readers on others.
	 */
	private volatile boolean recording = false;
	private String currentContext;

	/**
	 * Synchronized so that two threads asking at once cannot create two panels.
	 */
	public static synchronized ScriptBuilder getInstance() {
		if (instance == null) {
			instance = new ScriptBuilder();
		}
		return instance;
	}

	private ScriptBuilder() {
		super(new BorderLayout());
		add(new JScrollPane(list), BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
	}

	public ScriptModel getScript() {
		return ScriptModel.getInstance();
	}

	public void addCommand(Command2 command) {
		// The model is changed only on the event thread, because the JList listens to it.
		onEdt(() -> ScriptModel.getInstance().add(command));
	}

	public String getCurrentContext() {
		return currentContext;
	}

	public void setCurrentContext(String context) {
		this.currentContext = context;
	}

	/** The line under the script, e.g. the running action. */
	public void setShortDescription(String text) {
		// Null or empty shows a single space so the label keeps its height.
		onEdt(() -> status.setText(text == null || text.isEmpty() ? " " : text));
	}

	public boolean isRecording() {
		return recording;
	}

	public void startRecording() {
		recording = true;
	}

	public void stopRecording() {
		recording = false;
		setShortDescription(null);
	}

	public void refreshView() {
		onEdt(() -> {
			// Fires a whole-list change so that commands edited in place are repainted.
			ScriptModel.getInstance().changed();
			revalidate();
			repaint();
		});
	}

	/** Shows the last command. */
	public void updateView() {
		onEdt(() -> {
			ScriptModel.getInstance().changed();
			int last = ScriptModel.getInstance().getSize() - 1;
			// An empty script has nothing to scroll to.
			if (last >= 0) {
				list.ensureIndexIsVisible(last);
			}
		});
	}

	/**
	 * On the event thread the task runs at once, before returning. Elsewhere it is queued.
	 */
	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
