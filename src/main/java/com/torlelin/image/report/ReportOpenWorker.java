package com.torlelin.image.report;

import com.torlelin.utils.Reporter;

import imagestudio.ProgressDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a report zip written by ReportSaveWorker and puts its steps, with their screenshots, into
 * the recorder's current step table.
 */
class ReportOpenWorker extends SwingWorker<Void, Void> {
	final ReportRecorder recorder;
	final File file;
	final ProgressDialog dialog;
	private Exception error = null;

	ReportOpenWorker(ReportRecorder recorder, File file, ProgressDialog dialog) {
		this.recorder = recorder;
		this.file = file;
		this.dialog = dialog;
	}

	@Override
	protected Void doInBackground() {
		try {
			final ArrayList<TestStep> rows = read(file);
			// invokeAndWait changes the model on the event thread, and doInBackground returns only
			// after the rows are set, so done() sees the finished table.
			SwingUtilities.invokeAndWait(() -> {
				recorder.getModel().setRows(rows);
				recorder.setCurrentFile(file);
			});
		} catch (Exception e) {
			// Kept for done(), which reports it on the event thread.
			error = e;
			ReportRecorder._log.error("Failed to open the report " + file, e);
		}
		return null;
	}

	/**
	 * The whole file is read before the table is touched, so a failed open leaves the current
	 * steps unchanged.
	 */
	static ArrayList<TestStep> read(File file) throws Exception {
		ArrayList<TestStep> rows = new ArrayList<TestStep>();
		try (ZipFile zip = new ZipFile(file)) {
			ZipEntry stepsEntry = zip.getEntry(ReportSaveWorker.STEPS_ENTRY);
			if (stepsEntry == null) {
				// A zip without steps.xml is rejected.
				throw new IllegalArgumentException("Not a report file: " + file);
			}
			Document doc;
			try (InputStream in = zip.getInputStream(stepsEntry)) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				doc = factory.newDocumentBuilder().parse(in);
			}
			// Finds step elements at any depth, in document order.
			NodeList steps = doc.getDocumentElement().getElementsByTagName("step");
			for (int i = 0; i < steps.getLength(); i++) {
				Element s = (Element) steps.item(i);
				// An absent or non-numeric id throws NumberFormatException and fails the whole
				// open.
				TestStep step = new TestStep(Integer.parseInt(s.getAttribute("id")));
				step.setDescription(s.getAttribute("description"));
				NodeList captures = s.getElementsByTagName("capture");
				for (int j = 0; j < captures.getLength(); j++) {
					Element c = (Element) captures.item(j);
					BufferedImage image = null;
					// A missing image attribute or zip entry gives an empty capture. So does an
					// image ImageIO cannot decode, since it then reads null.
					ZipEntry imageEntry = c.getAttribute("image").isEmpty() ? null : zip.getEntry(c.getAttribute("image"));
					if (imageEntry != null) {
						try (InputStream in = zip.getInputStream(imageEntry)) {
							image = ImageIO.read(in);
						}
					}
					// If a device appears twice in one step, the later capture replaces the
					// earlier one.
					step.devices.put(c.getAttribute("device"), image == null ? new CaptureSelection() : new CaptureSelection(image, null));
				}
				rows.add(step);
			}
		}
		return rows;
	}

	@Override
	protected void done() {
		dialog.dispose();
		if (error != null) {
			Reporter.reportError("Failed to open the report: " + error.getMessage(), "Open Report");
		}
	}
}
