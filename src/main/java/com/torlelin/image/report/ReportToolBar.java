/*
 * Builds the report toolbar and wires each button to its own listener object, which keeps a
 * reference back to this toolbar to read its labels and buttons. Recording, clearing, blank steps,
 * loading and generating reports, and the bug and test-run actions are all handed to those
 * listeners. The toolbar itself handles only the video button, through its action command. Video
 * toggling finds or creates a per-device Recorder in DialogRegistry, then either starts recording
 * to a chosen file or hands stopping to a VideoGenerateWorker, and refreshes the button's icon and
 * tooltip afterwards.
 */
package com.torlelin.image.report;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.Recorder;
import com.torlelin.imagestudio.DialogRegistry;
import com.torlelin.imagestudio.DialogType;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.Reporter;
import com.torlelin.utils.Resources;

import imagestudio.FileChooserFactory;
import imagestudio.ImageStudioApp;
import imagestudio.ProgressDialog;
import imagestudio.actions.ActionRecorder;
import imagestudio.actions.ReportBugAction;
import imagestudio.app.controller.ApplicationController;
import imagestudio.app.ui.look.theme.Colors;
import imagestudio.app.ui.look.theme.Icons;
import imagestudio.app.widget.infra.BaseToolBar;
import imagestudio.app.widget.infra.ToolBarButton;
import imagestudio.recent.RecentFilesButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

@SuppressWarnings({"serial"})
public class ReportToolBar extends BaseToolBar implements ActionListener {

    // Shared by the listeners and workers in this package, which log through ReportToolBar.log.
    static Logger log = Logger.getLogger(ReportToolBar.class);
    // History files kept under the product config location: this one for the manual report button,
    // the next for the generate report button.
    private static final File lastProjectsFile = new File(ProductSettings.getConfigFile(), "last_projects");
    private static final File lastReportsFile = new File(ProductSettings.getConfigFile(), "last_reports");
    private ImageIcon viewResultIcon = ActionRecorder.loadIcon("/imagestudio/resources/ViewResultAction");
    private ImageIcon errorIcon = ActionRecorder.loadIcon("/imagestudio/resources/document_error");
    private ImageIcon captureIcon = ActionRecorder.loadIcon("/imagestudio/resources/CaptureAction");
    private ImageIcon openDocIcon = ActionRecorder.loadIcon("/imagestudio/resources/ico_open_doc");
    private ImageIcon openScriptIcon = ActionRecorder.loadIcon("/imagestudio/resources/OpenScriptAction");
    // Package-visible because VideoGenerateWorker switches between these two icons when video
    // generation ends.
    ImageIcon videoIcon = ActionRecorder.loadIcon("/imagestudio/resources/ico_video");
    ImageIcon videoStopIcon = ActionRecorder.loadIcon("/imagestudio/resources/ico_video_stop");
    // The labels that are not private are read by ToggleRecordingListener, ClearTableListener and
    // ManualReportOpenListener, as tooltips and as recorded action names.
    String startReportingLabel = "Start Reporting";
    String stopReportingLabel = "Stop Reporting";
    String clearTableLabel = "Clear Table";
    private String addBlankStepLabel = "Add Blank Step";
    String openManualReportLabel = "Open SeeTest Manual Report";
    private String htmlReportLabel = "Generate/Open HTML Report";
    private String pdfReportLabel = "Generate/Open PDF Report";
    private String updateRunStatusLabel = "Update Test Run Status";
    private String reportBugLabel = "Report bug in Bug Management Tool";
    // The record and video buttons are package-visible because ToggleRecordingListener and
    // VideoGenerateWorker restyle them directly.
    JToggleButton recordButton;
    ToolBarButton videoButton;
    private ToolBarButton clearButton;
    private RecentFilesButton<ReportFile> manualReportButton;
    // GenerateReportListener disables and re-enables this button around starting the report
    // thread.
    RecentFilesButton<ReportFile> generateReportButton;
    private ToolBarButton addBlankStepButton;
    private ToolBarButton testManagementButton;
    private ToolBarButton bugButton;

    public ToolBarButton getVideoButton() {
        return videoButton;
    }

    public JToggleButton getRecordButton() {
        return recordButton;
    }

    public ToolBarButton getClearButton() {
        return clearButton;
    }

    public RecentFilesButton<ReportFile> getManualReportButton() {
        return manualReportButton;
    }

    public RecentFilesButton<ReportFile> getGenerateReportButton() {
        return generateReportButton;
    }

    public ReportToolBar() {
        super();
        setFloatable(false);
        // initComponents runs before the background colour is set; turning floating off keeps the
        // bar docked in place.
        initComponents();
        setBackground(Colors.TOOLBAR_BACKGROUND);
    }

    // Creates each button with its icon, tooltip and listener, then adds them in display order.
    // Creation order and display order differ: the video button is shown after the blank step
    // button.
    private void initComponents() {
        recordButton = new JToggleButton(viewResultIcon);
        // No border while not recording; ToggleRecordingListener paints the border when recording
        // starts and removes it when recording stops.
        recordButton.setBorderPainted(false);
        recordButton.setFocusable(false);
        recordButton.setToolTipText(startReportingLabel);
        recordButton.addActionListener(new ToggleRecordingListener(this));

        videoButton = new ToolBarButton(videoIcon);
        videoButton.setFocusable(false);
        // This is the only command that actionPerformed acts on.
        videoButton.setActionCommand("VIDEO_TOGGLE_COMMAND");
        videoButton.addActionListener(this);
        // Starts with the start text, because the bar is built in the not-recording state.
        videoButton.setToolTipText(getVideoButtonText(false));

        clearButton = new ToolBarButton(errorIcon);
        clearButton.setToolTipText(clearTableLabel);
        clearButton.addActionListener(new ClearTableListener(this));
        // Starts disabled; getClearButton lets other code enable it.
        clearButton.setEnabled(false);

        manualReportButton = new RecentFilesButton<ReportFile>(openDocIcon, 7, ReportFile.class);
        // Two listeners serve this button: the selection listener handles a file picked from the
        // history list, and the button listener handles a plain click, which opens a report with
        // no preset file.
        manualReportButton.setSelectionListener(new ReportZipSelectListener(this));
        manualReportButton.setToolTipText(openManualReportLabel);
        manualReportButton.addButtonListener(new ManualReportOpenListener(this));
        manualReportButton.setHistoryFile(lastProjectsFile);
        manualReportButton.setEnabled(true);

        generateReportButton = new RecentFilesButton<ReportFile>(openScriptIcon, 7, ReportFile.class);
        // Uses the same property and test as GenerateReportThread, so the tooltip names the format
        // that will be generated; an unset or non-pdf value selects the HTML wording.
        if ("pdf".equalsIgnoreCase(AppConfiguration.getInstance().getProperty("default.reporter.type"))) {
            generateReportButton.setToolTipText(pdfReportLabel);
        } else {
            generateReportButton.setToolTipText(htmlReportLabel);
        }
        generateReportButton.addButtonListener(new GenerateReportListener(this));
        // Picking a history entry opens the already generated file rather than generating a new
        // report.
        generateReportButton.setSelectionListener(new ReportPdfOpenListener(this));
        generateReportButton.setHistoryFile(lastReportsFile);
        generateReportButton.setEnabled(true);

        testManagementButton = new ToolBarButton(Icons.load("/imagestudio/resources/Test_Management_Tool/ico_test_management_attach", true, true));
        testManagementButton.setToolTipText(updateRunStatusLabel);
        testManagementButton.addActionListener(new QcUpdateListener(this));

        bugButton = new ToolBarButton(Icons.load("/imagestudio/resources/Bug_Management_Tool/ico_debug_management_create", true, true));
        bugButton.setToolTipText(reportBugLabel);
        bugButton.addActionListener(new ReportBugAction());

        addBlankStepButton = new ToolBarButton(captureIcon);
        addBlankStepButton.setToolTipText(addBlankStepLabel);
        addBlankStepButton.addActionListener(new ReportRefreshListener(this));

        add(recordButton);
        add(clearButton);
        add(manualReportButton);
        add(generateReportButton);
        add(addBlankStepButton);
        add(videoButton);
        // The separator sets the report controls apart from the bug and test management buttons.
        add(new JToolBar.Separator());
        add(bugButton);
        add(testManagementButton);
    }

    // Builds the resource key from the state: true gives videobutton.stop.text and false gives
    // videobutton.start.text.
    final String getVideoButtonText(boolean stop) {
        final String key = "videobutton." + (stop ? "stop" : "start") + ".text";
        return Resources.getString(key);
    }

    public ToolBarButton getTestManagementButton() {
        return testManagementButton;
    }

    // Dispatches on the action command; in this class only the video button registers the toolbar
    // as a listener, and any other command is ignored.
    @Override
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        switch (actionCommand) {
            case "VIDEO_TOGGLE_COMMAND":
                toggleVideoRecording();
                break;
            default:
                break;
        }
    }

    // Starts or stops video recording on the selected device. A NullPointerException anywhere
    // while finding the device or its Recorder, such as when no panel is selected, ends the method
    // with a message before any action is recorded.
    private void toggleVideoRecording() {
        Device device = null;
        Recorder videoBuilder;
        boolean recording = false;
        try {
            device = ImageStudioApp.instance.getMainFrame().getSelectedPanel().getDevice();
            // create and register the video core and builder on first use for this device
            if (DialogRegistry.getInstance().getDialog(device.getDeviceInfo().getSerialNumber(), DialogType.VideoUi) == null) {
                Recorder videoCore = new Recorder(device);
                DialogRegistry.getInstance().register(device, DialogType.VideoCore, videoCore);
                DialogRegistry.getInstance().register(device, DialogType.VideoUi, videoCore);

            }
            // Looks up the recorder under VideoUi whether it was just created or registered
            // earlier; the device is cast to AbstractDevice for this lookup.
            videoBuilder = (Recorder) DialogRegistry.getInstance().getDialog(((AbstractDevice) device).getDeviceInfo().getSerialNumber(), DialogType.VideoUi);
            // Recording means the recorder is not stopped; this choice decides which branch runs
            // below.
            recording = !videoBuilder.isStopped();
        } catch (NullPointerException e) {
            String message = "Cannot obtain Device's Video Builder";
            log.error(message, e);
            Reporter.getDelegate().showInfo(message);
            return;
        }
        // The recorded name follows the current state, so a stop is recorded with the stop text.
        ActionRecorder.record(getVideoButtonText(recording), this);

        if (recording) {
            // The dialog's cancel action aborts the same Recorder that the worker is stopping; the
            // worker shows the dialog and later disposes it.
            final ProgressDialog progressDialog = new ProgressDialog(ApplicationController.getInstance().getFrame(), true, new VideoAbortAction(this, "Cancel Video Action", "CancelVideoAction", videoBuilder));
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle("Generating Video File");
            final VideoGenerateWorker generateWorker = new VideoGenerateWorker(this, device, progressDialog, videoBuilder);
            generateWorker.execute();
        } else {
            // The chooser starts in the user's home directory, and the vid.rec.dest key is passed
            // to the factory.
            JFileChooser fileChooser = FileChooserFactory.create("vid.rec.dest", System.getProperty("user.home"), true);
            fileChooser.setDialogTitle("Create Video File");
            fileChooser.setFileFilter(new VideoFileFilter(this));
            if (fileChooser.showDialog(ApplicationController.getInstance().getFrame(), "Select") == JFileChooser.APPROVE_OPTION) {
                File selectedFile = fileChooser.getSelectedFile();
                try {
                    // A false return means the recorder did not start; an IllegalStateException
                    // from start is reported as a recording already in progress.
                    if (!videoBuilder.start(selectedFile)) {
                        Reporter.getDelegate().showInfo("Failed to start video recording");
                    } else {
                        videoBuilder.pause(2000L);
                    }
                } catch (IllegalStateException e1) {
                    Reporter.getDelegate().showInfo("Already Recording");
                }
            }
        }

        // Re-read after the branch. When stopping, the worker may still be running here, so
        // VideoGenerateWorker.done refreshes the button again once stopping ends.
        recording = !videoBuilder.isStopped();
        videoButton.setIcon(recording ? videoStopIcon : videoIcon);
        videoButton.setToolTipText(getVideoButtonText(recording));

    }

}
