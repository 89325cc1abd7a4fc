/*
 * Drives the server login form for a list of tools and writes field edits into the selected tool's
 * ServerConfig. The single button connects an IDLE tool and otherwise disconnects it. Either way,
 * the parent ExternalToolsForm is told through selectTool, and updateUI rebuilds every field and
 * the form spec so that enabling and the button label match the new state.
 */
package com.torlelin.lcmt.connect.tools;

import com.torlelin.lcmt.LcmtTool;
import com.torlelin.lcmt.ToolRegistry;
import com.torlelin.lcmt.connect.ConnectionState;
import com.torlelin.lcmt.connect.ServerConfig;
import com.torlelin.lcmt.connect.form.OperationPanelView;
import com.torlelin.lcmt.form.ChangeResult;
import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldType;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormController;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.lcmt.form.ListItem;
import com.torlelin.utils.Reporter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;

public class ToolConnectionForm implements FormController {

	private final ExternalToolsForm controller;
	private final OperationPanelView  toolPanel;
	private final List<? extends LcmtTool> tools;
	/**
	 * Currently selected tool; it is package-visible because ConnectServerFormDescriptor reads its
	 * state and help links. Field edits and the button assume it is set.
	 */
	LcmtTool tool = null;
	/**
	 * Whether a successful connect saves the server config through ToolRegistry; starts true.
	 */
	private boolean keepLoggedIn = true;

	public static final String CONNECT_LABEL = "Connect";

	/**
	 * Constructor
	 */
	public ToolConnectionForm(ExternalToolsForm controller, List<? extends LcmtTool> tools, OperationPanelView toolPanel, LcmtTool selectedTool) {
		this.toolPanel = toolPanel;
		this.controller = controller;
		this.tools = tools;
		this.tool = selectedTool;
		updateUI();
	}
	
	// Create UI
	private void updateUI() {
		// Tools combo
		Vector<ListItem> toolList = new Vector<>();
		for (LcmtTool tool : tools) {
			toolList.add(new ListItem(tool.getToolName(), tool, tool.getVendorName() + " " + tool.getToolName(), null));
		}
		// Fields are editable when no tool is selected or while the tool is idle or in error, and
		// locked while it is connected or connecting.
		boolean enabled = tool == null || (tool.getConnectionState() != ConnectionState.CONNECTED && tool.getConnectionState() != ConnectionState.CONNECTING);
		FormField toolField = FormField.selectionField(this, "Select Tool", "tools", true, null, false, toolList, null, enabled);
		// URL
		FormField urlField = FormField.textField(this, "URL", "url", true, null, null, null, null, enabled);
		// User Name
		FormField useringNameField = FormField.textField(this, "User Name", "user", true, null, null, null, null, enabled);
		// Password
		FormField passwordField = FormField.passwordField(this, "Password", "pass", true, null, null, null, null, enabled);
		// Keep me logged in
		FormField keepMeField = FormField.checkboxField(this, "keep", null, "Keep me logged in", false, enabled);
		
		// A fresh descriptor is installed on every rebuild, so the button label is recomputed from
		// the current state.
		toolPanel.setFormSpec(new ConnectServerFormDescriptor(this));
		LinkedHashMap<FormField, FieldValue> values = new LinkedHashMap<>();
		// Defaults go in first; a later put on the same key replaces the value but keeps the
		// LinkedHashMap's insertion order, which fixes the field order.
		values.put(toolField, FieldValue.empty());
		values.put(urlField, FieldValue.ofString("http://"));
		values.put(useringNameField, FieldValue.empty());
		values.put(passwordField, FieldValue.empty());
		if (tool != null) {
			values.put(toolField, FieldValue.of(tool.getToolName()));
			ServerConfig serverConfig = tool.getServerConfig();
			if (serverConfig != null) {
				values.put(urlField, FieldValue.ofString(serverConfig.getUrl()));
				values.put(useringNameField, FieldValue.ofString(serverConfig.getUserName()));
				values.put(passwordField, FieldValue.ofString(serverConfig.getPassword()));
			}
		}
		values.put(keepMeField, FieldValue.ofBoolean(keepLoggedIn));
		toolPanel.onValuesChanged(values);
	}

	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.form.FormController#valueChanged(com.torlelin.lcmt.form.FieldAction, com.torlelin.lcmt.form.FormField, com.torlelin.lcmt.form.FieldValue, java.lang.Object)
	 */
	@Override
	public ChangeResult valueChanged(FieldAction action, FormField field, FieldValue value, Object payload) {
		
		if (action == FieldAction.SET) {
			switch ((String)field.fieldId) {
			case "url":
				// Edits go straight into the selected tool's ServerConfig, the same object that is
				// later saved and reported after a connect.
				tool.getServerConfig().setUrl(value.string);
				break;
				
			case "user":
				tool.getServerConfig().setUserName(value.string);
				break;
				
			case "pass":
				tool.getServerConfig().setPassword(value.string);
				break;
				
			case "tools":
				tool = (LcmtTool) ((ListItem) value.getValue(FieldType.SINGLE_SELECTION)).value;
				controller.selectTool(tool);
				break;
				
			case "keep":
				keepLoggedIn = (Boolean) value.getValue(FieldType.CHECKBOX);
				break;
				
			default:
				break;
			}
		}
		return new ChangeResult(null);
	}

	/* (non-Javadoc)
	 * @see com.torlelin.lcmt.form.FormController#operationPerformed(java.lang.String, java.lang.Object)
	 */
	@Override
	public void operationPerformed(String operation, Object ui) {
		if (CONNECT_LABEL.equals(operation) && ui instanceof JButton) {
			// IDLE means connect; any other state, ERROR included, takes the disconnect path.
			if (tool.getConnectionState() == ConnectionState.IDLE) {
				// The button is disabled during the call; the finally block re-enables it and
				// relabels it from whatever state the tool ends up in.
				try {
					((JButton)ui).setEnabled(false);
					tool.connect();
					controller.selectTool(tool);
					// The config is saved only when connect returns without throwing and the
					// checkbox is on.
					if (keepLoggedIn)
						ToolRegistry.saveServerConfig(tool.getClass(), tool.getServerConfig());
					Reporter.getDelegate().showInfo("Successfully Connected to " + tool.getServerConfig().getUrl());
				}
				catch (Exception ex) {
					// Only the cause's message is appended; nothing is added when there is no
					// cause or the cause has no message.
					Reporter.reportError("Failed to connect to server." + ((ex.getCause()!=null && ex.getCause().getMessage()!=null) ? ex.getCause().getMessage() : "") , "Connection Failure");
				}
				finally {
					((JButton)ui).setText(tool.getConnectionState() == ConnectionState.IDLE ? CONNECT_LABEL : "Disconnect");
					((JButton)ui).setEnabled(true);
				}
			}
			else {
				try {
					((JButton)ui).setEnabled(false);
					tool.disconnect();
					controller.selectTool(tool);
					// Disconnecting also clears the remembered URL for this tool class.
					ToolRegistry.clearLastUrl(tool.getClass());
				}
				catch (Exception ex) {
				}
				finally {
					((JButton)ui).setText(tool.getConnectionState() == ConnectionState.IDLE ? CONNECT_LABEL : "Disconnect");
					((JButton)ui).setEnabled(true);
				}
			}
			// Rebuilding refreshes enabling, values and the button label after either branch.
			updateUI();
		}
	};

}
