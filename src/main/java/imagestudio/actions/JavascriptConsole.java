package imagestudio.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DumpWebElement;
import com.torlelin.javascript.JavaScriptUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * A console that runs JavaScript in a device's web view (in the selected web element's page) and
 * shows what the script returns.
 */
public class JavascriptConsole {
	private static final JavascriptConsole instance = new JavascriptConsole();
	private static final long TIMEOUT = 10000;
	private JFrame frame;
	private final JTextArea scriptArea = new JTextArea(8, 60);
	private final JTextArea outputArea = new JTextArea(8, 60);
	private AbstractDevice device;
	private DumpWebElement element;

	public static JavascriptConsole getInstance() {
		return instance;
	}

	public void open(ActionEvent e, AbstractDevice device, DumpWebElement element) {
		this.device = device;
		this.element = element;
		// The frame is built once and reused. Later opens only retitle and show it, keeping the
		// script text, and the frame is placed only on the first open.
		if (frame == null) {
			frame = new JFrame();
			outputArea.setEditable(false);
			JButton run = new JButton("Run");
			run.addActionListener(ev -> run());
			JPanel top = new JPanel(new BorderLayout());
			top.add(new JScrollPane(scriptArea), BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(run);
			top.add(buttons, BorderLayout.SOUTH);
			frame.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(outputArea)));
			frame.pack();
			if (e != null && e.getSource() instanceof Component) {
				frame.setLocationRelativeTo((Component) e.getSource());
			}
		}
		frame.setTitle("JavaScript Console - " + device);
		frame.setVisible(true);
		frame.toFront();
	}

	private void run() {
		final String script = scriptArea.getText();
		// Copied, so a later open for another device or element doesn't change the target of a
		// running script.
		final AbstractDevice target = device;
		final DumpWebElement webElement = element;
		new SwingWorker<String, Void>() {
			@Override
			protected String doInBackground() {
				JavaScriptUtils context = target.captureScreen(null, webElement, 0);
				return context.runJavaScript(script, TIMEOUT);
			}

			@Override
			protected void done() {
				// done runs on the event thread. A failure is shown after "!" with its cause's
				// message when there is one.
				try {
					outputArea.append("> " + get() + "\n");
				} catch (Exception ex) {
					outputArea.append("! " + (ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()) + "\n");
				}
			}
		}.execute();
	}
}
