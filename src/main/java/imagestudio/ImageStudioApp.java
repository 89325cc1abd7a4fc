package imagestudio;

import com.torlelin.License.LicenseNotifier;
import com.torlelin.application.StudioConfig;
import com.torlelin.device.DeviceDriverRegistry;
import com.torlelin.image.agent.AgentManager;
import com.torlelin.imagestudio.DemoVersion;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.TempFileCleaner;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.LicenseProvider;
import com.torlelin.licenseutil.PadlockLicense;
import com.torlelin.licenseutil.ValidationOutcome;
import com.torlelin.node.server.ExecNodeServer;

import imagestudio.app.controller.ApplicationController;
import imagestudio.lnf.StudioLookAndFeel;
import imagestudio.panels.PanelRegistry;

import org.apache.log4j.Logger;

/**
 * The studio's start: mode flags, settings, the licence check, then the look and feel, the main
 * window, the automation agent and the clean-up of old temporary files.
 */
public class ImageStudioApp {
	private static final Logger _log = Logger.getLogger(ImageStudioApp.class);
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
	 */
	private static final long TEMP_FILE_AGE = 24L * 60 * 60 * 1000;

	public static ImageStudioApp instance;
	public static ApplicationController application;

	public static ImageStudioApp getInstance() {
		return instance;
	}

	public MainFrame getMainFrame() {
		return application.getFrame();
	}

	public MainFrame getFrame() {
		return getMainFrame();
	}

	/** The open device windows and the active one. */
	public PanelRegistry getWorkspace() {
		return PanelRegistry.getInstance();
	}

	public static void main(String[] args) throws Exception {
		String product = "seetest";
		// Flags may come in any order; unknown arguments are ignored.
		for (String arg : args) {
			if ("-manual".equals(arg)) {
				StudioConfig.manualMode = true;
				// Manual mode also switches the configuration name passed to init below.
				product = "seetestmanual";
			} else if ("-enterprise".equals(arg)) {
				StudioConfig.enterpriseMode = true;
			} else if ("-tmOnly".equals(arg)) {
				StudioConfig.tmOnlyMode = true;
			} else if ("-debug".equals(arg)) {
				StudioConfig.debugMode = true;
			} else if ("-dev".equals(arg)) {
				StudioConfig.devMode = true;
			}
		}
		AppConfiguration.init(product);

		// The studio stops here unless the licence validates OK.
		if (!checkLicense()) {
			System.exit(1);
			// Not reached after exit; it keeps the rest of main out of this path.
			return;
		}
		// Set only after a successful licence check.
		StudioConfig.ready = true;

		new StudioLookAndFeel();
		DeviceDriverRegistry.registerDrivers();
		instance = new ImageStudioApp();
		application = ApplicationController.getInstance();
		application.create();

		AgentManager.getInstance().init();
		try {
			// A non-numeric port setting throws NumberFormatException, a RuntimeException, so it
			// is logged and start-up goes on.
			ExecNodeServer.start(Integer.parseInt(AppConfiguration.getInstance().getSettingOrDefault("exec.node.port", "7900")));
		} catch (RuntimeException e) {
			_log.error("Could not start the exec node server", e);
		}
		if (DemoVersion.needsUpdate()) {
			DemoVersion.writeVersionFile();
		}
		// The cut-off handed to the cleaner is one day before now.
		new TempFileCleaner(System.currentTimeMillis() - TEMP_FILE_AGE).start();
		_log.info(StudioConfig.pname + " started");
	}

	/**
	 * Validates the licence. When the provider asks for it, the licence dialog is shown (closing it
	 * quits) and the licence is validated again; only OK lets the start go on.
	 */
	public static boolean checkLicense() {
		LicenseManager3.setCurrentLicense(new PadlockLicense());
		LicenseProvider license = LicenseManager3.getCurrentLicense();
		ValidationOutcome outcome = license.validateLicense(true);
		// Only this outcome earns a second try; its result is final, and SHOW_DIALOG again counts
		// as failure.
		if (outcome == ValidationOutcome.SHOW_DIALOG) {
			LicenseNotifier.showLicenseStatus(license, true, license.getErrorMessage());
			// Reloads so a licence installed from the dialog is seen by the second validation.
			license.reloadLicense();
			outcome = license.validateLicense(false);
		}
		return outcome == ValidationOutcome.OK;
	}
}
