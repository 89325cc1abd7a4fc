package imagestudio;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.ImageOperationType;
import com.torlelin.image.ImageRegion;
import com.torlelin.image.OperationResult;
import com.torlelin.image.agent.ElementPositionController;
import com.torlelin.nativeuiapi.UiElementMethod;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Lists the methods of a native element and calls the chosen one on the device ("method:" property
 * of the element the xpath finds), showing the result.
 */
public class ElementUiApiCallDialog extends BaseDialog {
	private final AbstractDevice device;
	private final String xpathQuery;
	private final JList<UiElementMethod> methodList;
	private final JTextField resultField = new JTextField(30);

	public ElementUiApiCallDialog(AbstractDevice device, String xpathQuery, UiElementMethod[] methods) {
		// Modeless with no owner, so it can stay open while the studio is in use.
		super(null, false);
		this.device = device;
		this.xpathQuery = xpathQuery;
		setTitle("API Call: " + xpathQuery);
		methodList = new JList<UiElementMethod>(methods);
		methodList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		resultField.setEditable(false);
		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(dialogBorder);
		content.add(new JScrollPane(methodList), BorderLayout.CENTER);
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bottom.setBorder(panelBorder);
		JButton callButton = new JButton("Call");
		callButton.addActionListener(e -> call());
		bottom.add(callButton);
		bottom.add(new JLabel("Result:"));
		bottom.add(resultField);
		content.add(bottom, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(null);
	}

	private void call() {
		UiElementMethod method = methodList.getSelectedValue();
		if (method == null) {
			return;
		}
		// Parameters cannot be entered here, so such methods are refused before any device call.
		if (method.getParameterTypes().length > 0) {
			resultField.setText("Only methods without parameters can be called here");
			return;
		}
		try {
			ElementPositionController controller = new ElementPositionController("clientID:General:UI");
			controller.setDevice(device.getDeviceInfo().toString());
			// The element is looked up again on every call; null means it was not found.
			ImageRegion region = controller.findElementPosition("NATIVE", xpathQuery, 0, 2000);
			if (region == null) {
				resultField.setText("Element not found");
				return;
			}
			// The method is called by reading the "method:" property named after it on the found
			// element.
			OperationResult result = device.runOperation(region.getSearchElement(), ImageOperationType.GET_PROPERTY,
					"method:" + method.getName());
			resultField.setText(result.getResult());
		} catch (Exception ex) {
			resultField.setText("Failed: " + ex.getMessage());
		}
	}
}
