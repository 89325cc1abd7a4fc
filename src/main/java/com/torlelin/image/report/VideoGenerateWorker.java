/*
 * Stops a video recording in the background, then points the user at the file it produced. While
 * it runs, the video button is disabled and a modal progress dialog is shown. Afterwards, done
 * disposes the dialog, re-enables the button, and sets its icon and tooltip from the recorder's
 * stopped state.
 */
package com.torlelin.image.report;

import com.torlelin.device.Device;
import com.torlelin.device.Recorder;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.DialogType;
import com.torlelin.utils.Reporter;

import imagestudio.Dialogs;
import imagestudio.ProgressDialog;

import java.awt.Desktop;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import lombok.SneakyThrows;

import org.apache.commons.lang3.SystemUtils;

class VideoGenerateWorker extends SwingWorker {
    final Device device;
    final ProgressDialog dialog;
    final Recorder videoBuilder;
    final ReportToolBar owner;

    VideoGenerateWorker(ReportToolBar owner, Device device, ProgressDialog dialog, Recorder videoBuilder) {
        this.owner = owner;
        this.device = device;
        this.dialog = dialog;
        this.videoBuilder = videoBuilder;
    }

    @SneakyThrows
    protected String generateVideoInBackground() {
        String serialNumber = device.getDeviceInfo().getSerialNumber();
        // The recorder to stop is fetched from DialogRegistry by serial number, while done reads
        // the videoBuilder field to get its state.
        Recorder builder = (Recorder) DialogRegistry.getInstance().getDialog(serialNumber, DialogType.VideoUi);
        owner.videoButton.setEnabled(false);
        owner.videoButton.setToolTipText("Generating Video File");
        // The dialog is modal: shown from this worker thread it would block it until closed.
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        // stop returns the video file name, or null, which is reported as an aborted generation.
        final String videoFile = builder.stop(5000L);
        if (videoFile == null) {
            Dialogs.showInfo("Video Generation Aborted");
        } else {
            String filePath;
            // A name ending in mp4.ogg loses its last .ogg, so clip.mp4.ogg becomes clip.mp4; any
            // other name is used unchanged.
            if (videoFile.endsWith("mp4.ogg")) {
                filePath = videoFile.substring(0, videoFile.lastIndexOf(".ogg"));
            } else {
                filePath = videoFile;
            }
            // On Windows, Explorer opens with the file selected. Elsewhere, the file's URI is
            // passed to the desktop browser when that is supported; if not, only the message below
            // appears.
            if (SystemUtils.IS_OS_WINDOWS) {
                Runtime.getRuntime().exec("explorer.exe /select," + filePath);
            } else {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(new File(filePath).toURI());
                }
            }
            Reporter.getDelegate().showInfo("Browsing to Video File: " + filePath);
        }
        return null;
    }

    protected void done() {
        dialog.dispose();
        owner.videoButton.setEnabled(true);
        // The state is read after stopping has finished, so a stopped recorder shows the start
        // icon and text again.
        boolean recording = !videoBuilder.isStopped();
        owner.videoButton.setIcon(recording ? owner.videoStopIcon : owner.videoIcon);
        owner.videoButton.setToolTipText(owner.getVideoButtonText(recording));
    }

    @Override
    protected Object doInBackground() {
        return generateVideoInBackground();
    }
}
