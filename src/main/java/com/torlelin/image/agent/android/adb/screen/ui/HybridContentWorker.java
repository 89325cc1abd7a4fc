/*
 * Fetches the HTML of a device WebView on a background thread and opens it in the desktop's
 * default handler. The page is fetched by index, its script types and commented-out CSS are
 * restored, and it is written to a temporary .html file named after its title. A timeout is
 * reported in an error dialog and other failures are logged. done then disposes the progress
 * dialog from ExtractHtmlAction in every case.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.TempFileManager;

import imagestudio.Dialogs;
import imagestudio.FileChooserFactory;
import imagestudio.ProgressDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingWorker;

/**
 * This handles background thread to extract and show hybrid content
 */
class HybridContentWorker extends SwingWorker<Void, Void> {

    private final ProgressDialog dialog;
    private final int index;
    final DeviceScreenPanel screen;

    public HybridContentWorker(DeviceScreenPanel screen, int index, ProgressDialog dialog) {
        this.screen = screen;
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    protected Void doInBackground() {
        try {
            String htmlContent = screen.device.getPageHtml("", index, 2000L);
            if (htmlContent != null) {
                //Restore the script type and remove the CSS comment markers
                htmlContent = htmlContent.replaceAll("text/experitest", "text/javascript");
                htmlContent = htmlContent.replaceAll("/\\* COMMENTED OUT CSS START", "");
                htmlContent = htmlContent.replaceAll("COMMENTED OUT CSS END \\*/", "");

                //Extract title from html to name temp html file
                Pattern pattern = Pattern.compile("<title>(.*?)</title>");
                // The first <title> wins. Because '.' does not match line breaks, a title split
                // across lines is not found; "<title>My App: Home</title>" captures "My App:
                // Home".
                Matcher matcher = pattern.matcher(htmlContent);

                String htmlTitle = null;
                String fileName;

                if (matcher.find()) {
                    htmlTitle = matcher.group(1);
                }

                if (htmlTitle != null && !htmlTitle.isEmpty()) {
                    // Characters unsafe in file names become underscores, so "My App: Home"
                    // becomes "My_App__Home". A missing or empty title falls back to "unknown".
                    fileName = htmlTitle.replaceAll("[\\~#%&*{} ;/:<>?|\"-]", "_");
                } else {
                    fileName = "unknown";
                }

                TempFileManager fileManager = TempFileManager.getInstance();
                File htmlFile = fileManager.createTempFile2(fileName, ".html", null, true);
                // FileWriter encodes with the platform default charset.
                FileWriter writer = new FileWriter(htmlFile);
                writer.write(htmlContent);
                writer.close();

                FileChooserFactory.prepare();
                Desktop.getDesktop().open(htmlFile);
            } else {
                DeviceScreenPanel._log.error("Failed to retrieve hybrid content from webview");
            }
        } catch (InternalException e) {
            // Only a TIME_OUT cause gets a user-facing dialog; other InternalExceptions are logged
            // like any other Throwable.
            if (e.getCauseId().equals("TIME_OUT")) {
                Dialogs dialogs = new Dialogs();
                dialogs.showError("Could not show hybrid app content in browser. " + e.getMessage(), "Failure: Time Out Error");
            } else {
                DeviceScreenPanel._log.error("Could not show hybrid content in browser. " + e.getMessage(), e);
            }
        } catch (Throwable e) {
            DeviceScreenPanel._log.error("Could not show hybrid content in browser. " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void done() {
        dialog.dispose();
        super.done();
    }
}
