/*
 * Drives a Swing form for editing one test run, with a status list, a comments box and a checkbox
 * for attaching a report. The constructor installs the title, size and Ok/Cancel actions and loads
 * the fields, and valueChanged records each edit in this controller. On Ok, any edited status and
 * comments are sent through the REST client, then, if the box is checked, a report is generated
 * and attached. Any failure reloads the form with the edits kept instead of closing it.
 */
package com.torlelin.lcmt.qcrest;

import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.image.report.ReportRecorder;
import com.torlelin.lcmt.form.ChangeResult;
import com.torlelin.lcmt.form.FieldAction;
import com.torlelin.lcmt.form.FieldSize;
import com.torlelin.lcmt.form.FieldType;
import com.torlelin.lcmt.form.FieldValue;
import com.torlelin.lcmt.form.FormAction;
import com.torlelin.lcmt.form.FormController;
import com.torlelin.lcmt.form.FormField;
import com.torlelin.lcmt.form.ListItem;
import com.torlelin.lcmt.ui.form.dialog.BusyIndicator;
import com.torlelin.lcmt.ui.form.dialog.FormSpec;
import com.torlelin.utils.Reporter;

import imagestudio.Dialogs;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Controller for the update test run form
 */
public class QCRunFormController implements FormController {
	private static final Logger log = Logger.getLogger(QCRunFormController.class);	

	/**
	 * Fixed status choices; valueChanged stores the selected item's value field as the new status.
	 */
	public static final Vector <ListItem> STATUS_OPTIONS = new Vector <ListItem>() {{
		add(new ListItem("Blocked", "Blocked", "Blocked", null));
		add(new ListItem("Failed", "Failed", "Failed", null));
		add(new ListItem("N/A", "N/A", "N/A", null));
		add(new ListItem("No Run", "No Run", "No Run", null));
		add(new ListItem("Not Completed", "Not Completed", "Not Completed", null));
		add(new ListItem("Passed", "Passed", "Passed", null));
	}};
	private static final String SUBMIT = "Ok", CANCEL = "Cancel";
	/**
	 * Plain object used as the checkbox field id; valueChanged recognises that field by comparing
	 * references with ==.
	 */
	private static final Object ATTACH_REPORT_FIELD_ID = "AttachReportID";

	// params
	private final QCRestClient client;
	private final Entity run;
	final BusyIndicator view;

	// form content
	private String selectedStatus = null, comments = null;
	/**
	 * Starts true, so a report is attached unless the user unchecks the box.
	 */
	private boolean attach = true;

	
	public QCRunFormController( Entity run, QCRestClient restClient, BusyIndicator view) {
		this.run = run; this.client = restClient; this.view = view; 
		// The first value of the run's "id" field names the run in the title, for example "Update
		// run: 42".
		view.setFormSpec(new QCRunFormConfiguration((String)run.getFields().get("id").get(0)) );
		loadFormContent();
	}

	/**
	 * Edited values win over the run's stored ones, so a reload after a failed submit shows what
	 * the user typed. Stored comments first lose their HTML wrapper, for example
	 * "<html><body>Done</body></html>" becomes "Done".
	 */
	private void loadFormContent() {
		view.onFieldIndex("Loading", -1);

		try {
			// need to cut out the html flags that come with the comments field of the QC run before processing and displaying
			String useComments = (comments != null ? comments : 
				((String)run.getFields().get(QCRestClient.Fields.COMMENTS_FIELD.toString()).get(0))
				.replaceFirst("<html><body>", "").replace("</body></html>", ""));
			String useStatus = (selectedStatus != null ? selectedStatus : run.getFields().get(QCRestClient.Fields.STATUS_FIELD.toString()).get(0));
			
			LinkedHashMap<FormField, FieldValue> fields = new LinkedHashMap<FormField, FieldValue>() {{
				put(FormField.selectionField(QCRunFormController.this, "Status: ", QCRestClient.Fields.STATUS_FIELD, false, null, false, STATUS_OPTIONS, null, true), FieldValue.of((Object) useStatus));
				put(FormField.sizedTextField(QCRunFormController.this, "Comments:", QCRestClient.Fields.COMMENTS_FIELD, false, null, null, null, null, FieldSize.LARGE, FieldSize.LARGE, true), FieldValue.ofString(useComments));
				put(FormField.checkboxField(QCRunFormController.this, QCRunFormController.ATTACH_REPORT_FIELD_ID, null, "Attach PDF Report", false, true), FieldValue.ofBoolean(attach));
			}};
			
			// The fields are handed to the view later on the Swing event thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					view.onValuesChanged(fields);
				}
			});
		}
		catch(Exception e) { log.error("", e); (new Dialogs()).showError("Failed to load form content", "Error"); view.terminate(); }
	}


	/**
	 * Field ids are compared by reference, which works because the form fields were created with
	 * these same enum constants and object; the result is always null.
	 */
	public ChangeResult valueChanged(FieldAction action, FormField field, FieldValue value, Object event) {
		switch(action) {
		case ADD:
		case SET:
		case REMOVE:
			if(field.fieldId==QCRestClient.Fields.STATUS_FIELD )
				selectedStatus = (String) ((ListItem) value.getValue( FieldType.SINGLE_SELECTION)).value;
			else if (field.fieldId==QCRestClient.Fields.COMMENTS_FIELD)
				comments = value.string;
			else if(field.fieldId == ATTACH_REPORT_FIELD_ID)
				attach = value.boolValue;
			break;
		}
		return null;
	}


	// form title, size and the SUBMIT/CANCEL operations
	class QCRunFormConfiguration implements FormSpec {
		private final String runId;
		public QCRunFormConfiguration(String runId) { this.runId = runId; }
		public String getFormTitle() {return "Update run: " + runId; }
		public Dimension getFormSize() { return new Dimension( 890, 400); }  
		public FormAction[] getFormOperations() {return new FormAction[]{ new FormAction(QCRunFormController.this, SUBMIT, SUBMIT), new FormAction(QCRunFormController.this, CANCEL, CANCEL) }; }
		public String getHelpLinkText() { return null; }
		public String getHelpLinkURL() { return null; }
	}
	/**
	 * Status, comments and attachment are handled in that order. Each failure is logged, reported
	 * and rethrown to the outer catch, which skips the later steps and reloads the form without
	 * closing it; updates already sent stay on the server.
	 */
	public void operationPerformed(String operation, Object event) {
		switch(operation) {
		case SUBMIT:
			view.onFieldIndex("Processing...", -1);
			try  {
				// Null means the user never edited the status, so it is not sent; the same holds
				// for comments below.
				if( selectedStatus != null ) {
					try { client.updateField(run, QCRestClient.Fields.STATUS_FIELD.toString(), selectedStatus); }
					catch(Exception e) { log.error("Failed to update status", e); 
						Reporter.reportError("Failed to update status:\n" + e.getMessage(), "Update Status Failed");
						throw(e);
					}
				}
				
				if( comments != null ) {
					try { client.updateField(run, QCRestClient.Fields.COMMENTS_FIELD.toString(), comments); }
					catch(Exception e) { log.error("Failed to update comments", e);
						Reporter.reportError("Failed to update comments:\n" + e.getMessage(), "Update Comments Failed");
						throw(e);
					}
				}
				
				if( attach ) {
					try {
						File reportFile = ReportRecorder.getInstance().generateReport(false, true);
						// A null or nonexistent report file counts as a failure.
						if(reportFile==null || !reportFile.exists()) throw(new Exception("Failed to create PDF report"));

						try {
							// make sure we're uploading a valid file in case of the directory format
							if(!reportFile.getName().endsWith(".pdf")) {
								File zipTarget = new File(reportFile, "st_manual_html_report.zip");
								FileUtils.zip(reportFile, zipTarget);
								reportFile = zipTarget;
							}
						}
						catch(IOException e) { throw( new Exception("Failed to compress report:\n" + e.getMessage())); }
						
						// A false result is turned into an exception so it goes through the same
						// report-and-rethrow path.
						if( !client.attach(run, reportFile) ) {
							throw( new Exception("Failed to attach report."));
						}
					}
					catch(Exception e) { log.error("Failed to update comments", e);
						Reporter.reportError(e.getMessage(), "Attach Report Failed");
						throw(e);
					}

				}
				
			
			// Reached only when every requested step succeeded.
			Dialogs.showMessage("Successfully updated test run: " + run.getFields().getFirst("id")); 
			view.terminate();
			} catch(Exception e) { loadFormContent();}
			break;
		// Closes the form without sending anything.
		case CANCEL:
			view.terminate();
			break;
		}
	}
	
}
