package com.torlelin.image.agent.report;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Exports a generated HTML report (well-formed XHTML, as the report templates write it) to
 * index.pdf in the given folder; links and images resolve against the report's own folder.
 */
public class ReportExporter {

	private ReportExporter() {
	}

	public static File export(File index, String outputFolder) throws IOException {
		File pdf = new File(outputFolder, "index.pdf");
		// Creates the output folder when it does not exist yet.
		pdf.getParentFile().mkdirs();
		// The stream is closed even when rendering throws, which can leave a partial index.pdf
		// behind.
		try (OutputStream out = new FileOutputStream(pdf)) {
			PdfRendererBuilder builder = new PdfRendererBuilder();
			// Selects openhtmltopdf's faster renderer.
			builder.useFastMode();
			// Reading from the file lets relative links and images resolve against the index's
			// folder.
			builder.withFile(index);
			builder.toStream(out);
			builder.run();
		}
		return pdf;
	}
}
