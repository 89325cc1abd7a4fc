/*
 * Builds a two-tab dialog that picks and connects a test management tool and a bug management
 * tool, each with its own connection panel. The constructor creates the panels and fills the host
 * dialog, then calls selectTool for each starting tool. selectTool rebuilds a tab's panel whenever
 * the chosen tool changes. It also keeps ToolRegistry pointing at the chosen tool only while that
 * tool is connected.
 */
package com.torlelin.lcmt.connect.tools;

import com.torlelin.lcmt.ToolType;
import com.torlelin.lcmt.LcmtTool;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.bugtool.BugTool;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.form.OperationFormDialog;
import com.torlelin.lcmt.connect.form.OperationPanelView;
import com.torlelin.lcmt.form.ChangeResult;
import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormController;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.lcmt.tool.AbstractExternalTool;

import imagestudio.app.ui.panels.StackedPanel;

import java.awt.Dimension;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * A form controller that provides management for external tools
 *
 */
public class ExternalToolsForm implements FormController {

	/**
	 * The current tool for each tab; both start null and are set only by selectTool.
	 */
	private BugTool bugTool;
	private AbstractExternalTool testTool;

	// Form constants
	public static final Dimension FORM_SIZE = new Dimension(445, 520);
	/**
	 * Host dialog that shows both tabs and is closed when the "Done" operation arrives.
	 */
	private final OperationFormDialog connectionHost;
	private final StackedPanel bugPanel, testPanel;
	private final OperationPanelView testConnectPanel, bugConnectPanel;

	/**
	 * Constructor
	 */
	public ExternalToolsForm(List<AbstractExternalTool> testTools, AbstractExternalTool testTool, List<BugTool> bugTools, BugTool bugTool, OperationFormDialog connectionHost) {
		this.connectionHost = connectionHost;
		// Queued on the Swing event thread instead of run now.
		SwingUtilities.invokeLater(new ExternalToolsLauncher(this, connectionHost));		
		// Create the connect panels
		testConnectPanel = new OperationPanelView();
		bugConnectPanel = new OperationPanelView();
		// Create the tool forms
		new ToolConnectionForm(this, testTools, testConnectPanel, testTool);
		// The two forms are not kept here; each gets this controller, its tool list, its connect
		// panel and its starting tool.
		new ToolConnectionForm(this, bugTools, bugConnectPanel, bugTool);
		// Create the tab panels
		testPanel = new StackedPanel();
		testPanel.addComponent(testConnectPanel.getComponent());
		bugPanel = new StackedPanel();
		bugPanel.addComponent(bugConnectPanel.getComponent());
		// Fill the connection host
		connectionHost.updateResult(ToolType.TEST, "Test Management Tool", testPanel, true);
		connectionHost.updateResult(ToolType.BUG, "Bug Management Tool", bugPanel, true);
		// Select the tools
		selectTool(testTool);
		selectTool(bugTool);
	}


	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.form.FormController#valueChanged(com.torlelin.lcmt.form.FieldAction, com.torlelin.lcmt.form.FormField, com.torlelin.lcmt.form.FieldValue, java.lang.Object)
	 */
	@Override
	public ChangeResult valueChanged(FieldAction action, FormField field, FieldValue value, Object payload) {
		// Field edits never change this form; every call returns an empty result.
		return new ChangeResult(null);
	}

	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.form.FormController#operationPerformed(java.lang.String, java.lang.Object)
	 */
	@Override
	public void operationPerformed(String operation, Object ui) {
		switch (operation) {
		case "Done":
			// Only "Done" has an effect; any other operation name is ignored.
			connectionHost.terminate();
			break;

		default:
			break;
		}
	};

	// Select a tool
	public void selectTool(LcmtTool tool) {
		// A null tool changes nothing, and neither does a tool whose type is neither TEST nor BUG.
		if (tool == null)
			return;

		if (tool.getToolType() == ToolType.TEST) {
			if (tool != testTool) {
				// The old tool is disconnected before the switch, but only if it was connected.
				if (testTool != null && testTool.getConnectionState() == ConnectionState.CONNECTED)
					testTool.disconnect();
				// The tool's type is TEST, so the cast is expected to hold.
				testTool = (AbstractExternalTool) tool;
				if (testTool != null) {
					OperationPanelView secondPanel = new OperationPanelView();
					SecondaryLoginController secondaryLoginController = testTool.getSecondaryLoginController(secondPanel);
					// The tab is rebuilt from scratch: first the connect panel, then a second
					// login panel if the tool supplies one.
					testPanel.clearComponents();
					testPanel.addComponent(testConnectPanel.getComponent());
					if (secondaryLoginController != null) {
						testPanel.addComponent(secondPanel.getComponent());
						// The second login controller gets the tool's current state at once, so it
						// starts in step with a tool that may already be connected.
						secondaryLoginController.connectionStateChanged(testTool.getConnectionState(), null);
					}
				}
			}
			// This runs even when the same tool is chosen again, so a later call can publish a
			// tool that has since connected.
			if (testTool != null && testTool.getConnectionState() == ConnectionState.CONNECTED)
				ToolRegistry.setTestTool(testTool);
			else
				ToolRegistry.setTestTool(null);
		}
		else if (tool.getToolType() == ToolType.BUG) {
			if (tool != bugTool) {
				if (bugTool != null && bugTool.getConnectionState() == ConnectionState.CONNECTED)
					bugTool.disconnect();
				bugTool = (BugTool) tool;
				if (bugTool != null) {
					OperationPanelView secondPanel = new OperationPanelView();
					SecondaryLoginController secondaryLoginController = bugTool.getSecondaryLoginController(secondPanel);
					bugPanel.clearComponents();
					bugPanel.addComponent(bugConnectPanel.getComponent());
					if (secondaryLoginController != null) {
						bugPanel.addComponent(secondPanel.getComponent());
						secondaryLoginController.connectionStateChanged(bugTool.getConnectionState(), null);
					}
				}
			}
			// As for the test tool, the registry holds the bug tool only while it is connected,
			// otherwise null.
			if (bugTool != null && bugTool.getConnectionState() == ConnectionState.CONNECTED) {
				ToolRegistry.setBugTool(bugTool);
			}
			else
				ToolRegistry.setBugTool(null);
		}
	}

}
