package imagestudio.panels;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.BaseDevice2;
import com.torlelin.imagestudio.devicelog.DeviceLogs;
import com.torlelin.imagestudio.devicelog.LogBuffer;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The main window's Device Log tab: the log of the device opened last, in its log buffer's list, and the
 * buffer's filter (a text, a regular expression, or ">D", ">I", ">W", ">E" for a least level), applied to the
 * lines that come after it is entered.
 */
public class DeviceLogPanel extends JPanel {
	private final JList<Object> list = new JList<>();
	private final JTextField filter = new JTextField(20);
	private LogBuffer buffer;

	public DeviceLogPanel() {
		super(new BorderLayout());
		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.add(new JLabel("Filter: "));
		bar.add(filter);
		// The filter is applied only on Enter. Text typed before any log is shown is kept and
		// applied in showLog.
		filter.addActionListener(e -> {
			if (buffer != null) {
				buffer.setFilter(filter.getText());
			}
		});
		add(bar, BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	/** Shows the device's log (an Android device's logcat, else the log the device collects); the log shown before stops. */
	@SuppressWarnings("unchecked")
	public void showLog(AbstractDevice device) {
		// Closes the previous buffer, so only one log is collected at a time.
		if (buffer != null) {
			buffer.close();
		}
		// A BaseDevice2 gets a new logcat buffer. Any other device uses its screenshot source,
		// which may be null; then nothing new is shown.
		buffer = device instanceof BaseDevice2 ? DeviceLogs.createLogBuffer(1000, (BaseDevice2) device, null) : device.getScreenshotSource();
		if (buffer != null) {
			// The text already in the field carries over to the new buffer.
			buffer.setFilter(filter.getText());
			list.setModel(buffer.getListModel());
			// the buffer's newest line stands last: keep it in view
			buffer.getListModel().addListDataListener(new ListDataListener() {
				public void intervalAdded(ListDataEvent e) {
					list.ensureIndexIsVisible(list.getModel().getSize() - 1);
				}

				public void intervalRemoved(ListDataEvent e) {
				}

				public void contentsChanged(ListDataEvent e) {
				}
			});
		}
	}
}
