package com.torlelin.image.report;

import com.torlelin.utils.Reporter;

import imagestudio.ProgressDialog;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the recorded steps into a zip: steps.xml (test name, application title, each step's id
 * and description and its screenshots per device) and the screenshots as PNG files under images/.
 * ReportOpenWorker reads the same format back.
 */
class ReportSaveWorker extends SwingWorker<Void, Void> {
	/**
	 * ReportOpenWorker finds the steps by this entry name, so both sides must keep it the same.
	 */
	static final String STEPS_ENTRY = "steps.xml";
	static final String IMAGES_FOLDER = "images/";

	final ReportRecorder recorder;
	final ReportSaveRequest request;
	final ProgressDialog dialog;
	private Exception error = null;

	ReportSaveWorker(ReportRecorder recorder, ReportSaveRequest request, ProgressDialog dialog) {
		this.recorder = recorder;
		this.request = request;
		this.dialog = dialog;
	}

	@Override
	protected Void doInBackground() {
		// The stream is closed even on failure; a failed save can leave a partial zip behind.
		try (OutputStream out = new FileOutputStream(request.file)) {
			write(recorder.getModel(), request, out);
		} catch (Exception e) {
			error = e;
			ReportRecorder._log.error("Failed to save the report to " + request.file, e);
		}
		return null;
	}

	/**
	 * Does not close out; the caller owns the stream. finish() completes the zip while leaving the
	 * underlying stream open.
	 */
	static void write(StepTableModel model, ReportSaveRequest request, OutputStream out) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(out);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element steps = doc.createElement("steps");
		steps.setAttribute("testName", request.testName == null ? "" : request.testName);
		steps.setAttribute("appTitle", request.appTitle == null ? "" : request.appTitle);
		doc.appendChild(steps);
		for (TestStep step : model.getRows()) {
			Element s = doc.createElement("step");
			s.setAttribute("id", Integer.toString(step.stepId));
			s.setAttribute("description", step.getDescription() == null ? "" : step.getDescription());
			steps.appendChild(s);
			for (Map.Entry<String, CaptureSelection> capture : step.devices.entrySet()) {
				Element c = doc.createElement("capture");
				c.setAttribute("device", capture.getKey());
				BufferedImage image = capture.getValue() == null ? null : capture.getValue().getImage();
				if (image != null) {
					// The index is the number of captures already in the step, counting ones
					// without images. For step 3 the first two captures give images/3_0.png and
					// images/3_1.png. Two steps with the same id would produce duplicate entry
					// names, which ZipOutputStream rejects with a ZipException.
					String name = IMAGES_FOLDER + step.stepId + "_" + s.getChildNodes().getLength() + ".png";
					c.setAttribute("image", name);
					zip.putNextEntry(new ZipEntry(name));
					ImageIO.write(image, "png", zip);
					zip.closeEntry();
				}
				s.appendChild(c);
			}
		}
		// Written after the images. The reader finds it by name, so entry order does not matter.
		zip.putNextEntry(new ZipEntry(STEPS_ENTRY));
		Transformer tr = TransformerFactory.newInstance().newTransformer();
		tr.setOutputProperty(OutputKeys.INDENT, "yes");
		tr.transform(new DOMSource(doc), new StreamResult(zip));
		zip.closeEntry();
		zip.finish();
	}

	@Override
	protected void done() {
		// Runs on the event thread after doInBackground, success or not.
		dialog.dispose();
		if (error != null) {
			Reporter.reportError("Failed to save the report: " + error.getMessage(), "Save Report");
		}
	}
}
