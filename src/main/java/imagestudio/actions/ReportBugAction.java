package imagestudio.actions;

import com.torlelin.lcmt.LcmtTool;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.issue.CreateIssueForm;
import com.torlelin.lcmt.issue.JiraConnector;
import com.torlelin.lcmt.ui.form.dialog.LoadingDialog;

import imagestudio.Dialogs;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Creates an issue in the connected bug tracker from a project, type and summary the user enters.
 */
public class ReportBugAction extends ActionRecorder {

	public ReportBugAction() {
		super("Report Bug", "ReportBugAction");
	}

	@Override
	public void performAction(ActionEvent e) {
		LcmtTool tool = ToolRegistry.loadTool(ToolType.BUG);
		if (tool == null) {
			// With no tool, a connect is started and the tool is loaded once more. If there is
			// still none, the report is aborted.
			ToolRegistry.startConnect(true, ToolType.BUG);
			tool = ToolRegistry.loadTool(ToolType.BUG);
			if (tool == null) {
				Dialogs.showInfo("Bug Report Aborted: Client is not connected.");
				return;
			}
		}
		// A JiraConnector gets its own issue form instead of the three fields below.
		if (tool instanceof JiraConnector) {
			new CreateIssueForm((JiraConnector) tool, new LoadingDialog());
			return;
		}
		JTextField project = new JTextField(20);
		JTextField type = new JTextField("Bug", 20);
		JTextField summary = new JTextField(30);
		JPanel panel = new JPanel(new GridLayout(3, 2, 6, 6));
		panel.add(new JLabel("Project:"));
		panel.add(project);
		panel.add(new JLabel("Issue type:"));
		panel.add(type);
		panel.add(new JLabel("Summary:"));
		panel.add(summary);
		if (JOptionPane.showConfirmDialog(null, panel, "Report Bug", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		Map<String, String> entity = new HashMap<String, String>();
		entity.put("operation", "create_issue");
		entity.put("include.report", "false");
		// Every field is trimmed before it goes into the entity.
		entity.put("project", project.getText().trim());
		entity.put("issuetype", type.getText().trim());
		entity.put("field.summary", summary.getText().trim());
		try {
			// The returned key is shown to the user. Any failure is shown as an error instead.
			String key = tool.updateOrCreateEntity(entity, System.getProperty("java.io.tmpdir"));
			Dialogs.showMessage("Created issue " + key, "Report Bug");
		} catch (Exception ex) {
			new Dialogs().showError("Failed to create the issue: " + ex.getMessage(), "Report Bug");
		}
	}
}
