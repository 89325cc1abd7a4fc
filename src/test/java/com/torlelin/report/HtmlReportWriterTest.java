/*
 * Renders two reports through a one-line Velocity template that prints the title, checking that
 * the first report goes to index.html and the second to index1.html. The temporary folder serves
 * as both the template folder and the output folder.
 */
package com.torlelin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.report.model.Report;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlReportWriterTest {

    static Report report(String title) {
        Report report = new Report();
        report.setTitle(title);
        return report;
    }

    @Test
    void eachReportIsRenderedToItsOwnFile(@TempDir File dir) throws Exception {
        System.setProperty("java.io.tmpdir", dir.getAbsolutePath());
        AppConfiguration.init("reportwritertest"); // Velocity's log goes to its working folder
        // The template is written under the temporary folder, where the writer looks it up by the
        // name report.vm.
        Files.write(new File(dir, "report.vm").toPath(), "$report.title".getBytes());
        new HtmlReportWriter(dir.getAbsolutePath(), dir.getAbsolutePath()).renderReports("report.vm", report("first"), report("second"));
        assertEquals("first", new String(Files.readAllBytes(new File(dir, "index.html").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(dir, "index1.html").toPath())));
    }
}
