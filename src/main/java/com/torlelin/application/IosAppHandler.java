/*
 * Prepares an iOS application package for installation on one device. prepareApplication resolves
 * the path, then loadAppFromPath either inspects an existing file and registers it in the app
 * repository, or looks the path up in the application manager; cloud entries return at that point.
 * For local sources the handler decides whether signing is needed, chooses a provisioning profile,
 * picks an output file (the source itself, a fixed file in the profile folder, or a temp .ipa) and
 * has an IosInstrumentation instrument, sign or reuse it. The steps communicate only through the
 * AtomicFlag fields, so they must run in that order, and the getters and cleanUp depend on what
 * prepareApplication has filled.
 */
package com.torlelin.application;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceUtils;
import com.torlelin.device.DeviceInfo;
import com.torlelin.device.instrumentation.ios.IosInstrumentation;
import com.torlelin.device.instrumentation.ios.InstrumentationCheck;
import com.torlelin.device.ios.IosDeviceUtils;
import com.torlelin.device.ios.profile.ProfileChecks;
import com.torlelin.device.ios.profile.ProvisioningProfile;
import com.torlelin.device.ios.profile.ProvisioningProfiles;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.cloud2.CloudEvent;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.AppRepository;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.AtomicFlag;
import com.torlelin.utils.FileUtils;
import com.torlelin.utils.NoOpHandler;
import com.torlelin.utils.Platform2;
import com.torlelin.utils.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Each instance handles one application for one device; its flags are written during a single
 * prepareApplication run.
 */
public class IosAppHandler {
    /**
     * One lock object per bundle id, shared by every instance, so registrations of the same bundle
     * from a path run one at a time while different bundles proceed in parallel.
     */
    private static final Map<String, Object> lockMap = new ConcurrentHashMap();
    /**
     * Source types for which prepareApplication goes on to sign, choose a profile and build the
     * output; other types are returned right after loading.
     */
    public static final EnumSet<AppSource> localSourceTypes = EnumSet.of(AppSource.LOCAL_FROM_PATH, AppSource.LOCAL_FROM_APPLICATION_MANAGER);
    protected final static Logger _log = Logger.getLogger(IosAppHandler.class);

    private final String appPath;
    private final boolean keepInstalled;
    private final boolean instrument;

    private final DeviceInfo deviceInfo;
    /**
     * The package the instrumentation reads: the resolved path itself, or the file picked by
     * selectApplicationFile.
     */
    private final AtomicFlag<File> sourceFile = new AtomicFlag();
    /**
     * The package that will be installed; set by prepareOutputFile and may be the same file as
     * sourceFile.
     */
    private final AtomicFlag<File> outputFile = new AtomicFlag();
    private final AtomicFlag<IosInstrumentation> instrumentation = new AtomicFlag();
    private final AtomicFlag<AppPackage> appEntry = new AtomicFlag();
    /**
     * Set while loading: from the package check for a path, or by selectApplicationFile for an
     * application manager entry.
     */
    private final AtomicFlag<Boolean> needsInstrument = new AtomicFlag();
    private final AtomicFlag<Boolean> needsSign = new AtomicFlag();
    private final AtomicFlag<Boolean> isLocalFile = new AtomicFlag();
    private final AtomicFlag<AppSource> sourceType = new AtomicFlag();
    private final AtomicFlag<ProvisioningProfile> provisionProfile = new AtomicFlag();
    private final long id;
    /**
     * When true, chooseProvisionProfile first refreshes the device's provisioning profile through
     * IosDeviceUtils before choosing one.
     */
    private boolean updateSignFromCloud = true;
    /**
     * True only when the output is a temp file from TempFileManager; cleanUp deletes only such
     * files, and buildOutputFile writes into it even if it already exists.
     */
    private final AtomicFlag<Boolean> tempOutput = new AtomicFlag<>();

    private String bundleId;
    private String version;
    private ProvisioningProfiles profileLoader;
    private ProductSettings settingsStore;
    /**
     * These fields start null and act as overrides; while null, the getters at the end fall back
     * to shared instances or directories.
     */
    private Boolean overrideFlag = null;
    private File apkFolderOverride;
    private File workFolderOverride;
    private TempFileManager tempFileFactory;

    /**
     * Only stores its arguments; no file or repository access happens until prepareApplication.
     */
    public IosAppHandler(String appPath, boolean keepInstalled, boolean instrument, DeviceInfo deviceInfo, long id) {
        this.appPath = appPath;
        this.keepInstalled = keepInstalled;
        this.instrument = instrument;
        this.deviceInfo = deviceInfo;
        this.id = id;
    }

    /**
     * Reads the id from the instrumentation rather than the bundleId field, so it is null while no
     * instrumentation exists, as for cloud entries.
     */
    public String getBundleIdentifier() {
        return instrumentation.toOptional().map(IosInstrumentation::getBundleId).orElse(null);
    }

    public String getVersion() {
        return this.version;
    }

    public AppPackage getAppEntry() {
        return this.appEntry.get();
    }

    /**
     * Returns the output file, not sourceFile: the package that is actually installed after
     * signing or instrumenting.
     */
    public File getSourceFile(){
        return this.outputFile.get();
    }

    /**
     * Order matters because each step reads flags the previous one set: the signing decision feeds
     * the output choice, the chosen profile names the output file in its folder, and the output
     * file is handed to the instrumentation before building.
     */
    public AppSource prepareApplication() {
        // An existing file at the resolved path is loaded directly; anything else is looked up by
        // name in the application manager.
        loadAppFromPath(new File(FileUtils.resolveFile(appPath, getInstrumentOverride())));
        // only local sources are prepared here
        if (!localSourceTypes.contains(sourceType.get())) {
            // Cloud entries leave here with no output file, so cleanUp returns at once for them.
            return sourceType.get();
        }

        // Stops before signing if no source was recorded or the source is no longer on disk.
        if (sourceFile.isEmpty() || !sourceFile.get().exists()) {
            _log.error("iOS application - will use input path as source path.");
            throw new InternalException(null, "iOS application - source path not set", InternalException.INTERNAL_ERROR);
        }

        checkSigningNeeded();
        chooseProvisionProfile();
        prepareOutputFile();
        // The device serial is both the id given to the device preparation step and, in legacy
        // mode, the name passed to the download.
        buildOutputFile(this.deviceInfo.getSerialNumber());

        // Taken from the instrumentation after building, replacing the value set from the
        // repository entry or the package properties.
        this.bundleId = instrumentation.get().getBundleId();

        return sourceType.get();
    }

    /**
     * Keeps the handler's profile and the instrumentation's in step, so it has to be called after
     * loading has created an instrumentation.
     */
    public void setProvisionProfile(ProvisioningProfile profile) {
        provisionProfile.set(profile);
        instrumentation.get().setProvisionProfile(profile);
    }

    private void chooseProvisionProfile() {
        // A failed cloud refresh is logged and ignored so that the choice below still runs with
        // whatever profiles are already present.
        try {
            if (updateSignFromCloud) {
                IosDeviceUtils.ensureProvisioningProfile(deviceInfo.getSerialNumber());
            } else {
                _log.info("iOS application - Not trying to update sign data from cloud");
            }
        } catch (Exception e) {
            _log.error("Failed to get sign data from cloud", e);
        }

        // Chooses by device serial and the bundle id found while loading, which is why loading
        // must come first.
        ProvisioningProfile profile = getProfileLoader().chooseProfile(deviceInfo.getSerialNumber(), false, bundleId);
        setProvisionProfile(profile);

        _log.debug("iOS application - chosen provision profile: " + this.provisionProfile.get());
    }

    /**
     * Three cases: an application manager app that still needs instrumenting gets a fixed file in
     * the profile folder; any other app that needs signing, including a path app to instrument,
     * gets a new temp .ipa; otherwise the source is installed as is.
     */
    private void prepareOutputFile() {
        if (needsInstrument.get() && !isLocalFile.get()) {
            outputFile.set(getTempInstallFile());
            // Not marked temporary, so cleanUp keeps this file and a later buildOutputFile reuses
            // it if it already exists.
            tempOutput.set(false);
        } else if (needsSign.get()) {
            _log.debug("iOS application - will create a temp fle for the installation ipa");
            try {
                outputFile.set(getTempFileFactory().createTempFile(bundleId, ".ipa", null, true));
                // Marked temporary so buildOutputFile writes into it even though it may already
                // exist, and cleanUp may delete it afterwards.
                tempOutput.set(true);
            } catch (IOException e) {
                throw new InternalException(e, "Failed to create a temp file for signing", InternalException.INTERNAL_ERROR);
            }
        } else {
            tempOutput.set(false);
            // The source itself is installed, so tempOutput stays false to keep cleanUp from
            // deleting it.
            outputFile.set(sourceFile.get());
        }

        //The instrumentation used later on for signing.
        instrumentation.get().setOutputFile(outputFile.get());

        _log.debug("iOS application - output file was set to " + this.outputFile.get());
    }


    private ProvisioningProfiles getProfileLoader() {
        if (profileLoader == null) {
            profileLoader = ProvisioningProfiles.getInstance();
        }
        return profileLoader;
    }

    /**
     * Deletes only a temp output created for signing; a profile-folder output or the source itself
     * is kept, and so is a temp output while the ios.keep.temp.install.files setting is true. A
     * failed delete is logged at debug level and not rethrown.
     */
    public void cleanUp() {
        if (this.outputFile.isEmpty()) {
            return;
        }
        Path temp = this.outputFile.get().toPath();

        if (!tempOutput.get())
            return;

        if (isKeepTempInstallFiles()) {
            _log.debug("iOS application - install file was saved to a temp file and won't be deleted: " + temp);
            return;
        }

        try {
            java.nio.file.Files.deleteIfExists(temp);
        } catch (IOException e) {
            _log.debug("iOS application - failed to delete temp file " + temp);
        }
    }

    /**
     * Signing is required, checked in this order, when instrumenting, when a user-defined profile
     * exists, or when ProfileChecks reports the package cannot be installed on this device as it
     * stands.
     */
    private void checkSigningNeeded() {
        _log.trace("iOS - will check if application resign is needed for " + this.sourceFile);

        if (needsInstrument.get()) {
            _log.trace("iOS app - needs to be signed - because the app should be instrumented");
            needsSign.set(true);
        } else if (this.getProfileLoader().getUserDefinedProfile().isPresent()) {
            _log.trace("iOS app - needs to be signed - because user defined profile was set");
            needsSign.set(true);
        } else if (!ProfileChecks.canInstallOnDevice(this.sourceFile.get().getAbsolutePath(), this.deviceInfo)) {
            _log.trace("iOS app - needs to be signed - because it can't be installed on target device");
            needsSign.set(true);
        } else {
            _log.trace("iOS app - no need to sign application");
            needsSign.set(false);
        }
    }

    /**
     * Downloads the prepared package for the current user and renames it onto the target path; the
     * mkdirs and renameTo results only go to the debug log, and mkdirs also returns false when the
     * folders already exist.
     */
    private void moveInstrumentedApp(File sourceFile, File targetApp, String appName, boolean sendInstrumentationFlag) {
        File tempApp = CloudEvent.getForCurrentUser().downloadFile(sourceFile, appName, sendInstrumentationFlag);
        _log.debug("Instrumented iOS application was downloaded to file: " + tempApp.getAbsolutePath());

        boolean status = targetApp.getParentFile().mkdirs();
        _log.debug("Creating directories for: " + targetApp.getParentFile().getAbsolutePath() + " status: " + status);

        status = tempApp.renameTo(targetApp);
        _log.debug("Renaming instrumented iOS application to file: " + targetApp.getAbsolutePath() + " status: " + status);
    }

    /**
     * Produces the package at the output file: in legacy mode on macOS it is downloaded; otherwise
     * an existing non-temp output is reused, or the instrumentation instruments, signs or leaves
     * it, with instrumenting taking precedence. The legacy branch returns before
     * ProfileChecks.prepareForDevice runs.
     */
    public File buildOutputFile(String adid) {
        File src = this.sourceFile.get();
        File tgt = this.outputFile.get();

        if (StudioConfig.legacyMode && Platform2.isOsx()) {
            // in legacy mode on macOS the prepared application is downloaded instead of built locally
            moveInstrumentedApp(src, tgt, adid, this.needsInstrument.get());
            return tgt;
        }

        // Example: an application manager app awaiting instrumentation whose profile-folder file
        // is left from an earlier run is installed without instrumenting again, since that output
        // is not temporary; a source installed as is also lands here because it exists.
        if (!tempOutput.get() && this.outputFile.get().exists()) {
            _log.debug("iOS application - output file already exists, will be used as-is " + tgt.getAbsolutePath());
        } else {
            try {
                if (this.needsInstrument.get()) {
                    _log.debug("iOS application - will be instrumented");
                    this.instrumentation.get().instrument();
                } else if (this.needsSign.get()) {
                    _log.debug("iOS application - will be signed");
                    this.instrumentation.get().sign();
                } else {
                    _log.debug("iOS application - was not signed or instrumented");
                }
            } catch (Exception e) {
                _log.error("Instrumentation/signing failed " + src.getAbsolutePath(), e);
                // The original exception goes only to the log; the thrown error carries no cause.
                throw new InternalException(null, "Instrumentation/signing failed " + src.getAbsolutePath(), InternalException.INTERNAL_ERROR);
            }
        }
        // Runs for every non-legacy outcome, including a reused output.
        ProfileChecks.prepareForDevice(tgt.getAbsolutePath(), adid);
        return tgt;
    }


    /**
     * Fills the source, instrumentation, version, bundle id, entry and source type for one of two
     * cases: an existing file, which is inspected and registered in the app repository, or a name
     * looked up in the application manager. Cloud entries stop right after the lookup and get no
     * instrumentation.
     */
    private AppSource loadAppFromPath(File file) {
        if (file.exists()) {
            try {
                sourceFile.set(file);
                instrumentation.set(new IosInstrumentation(sourceFile.get(), null, null, null, NoOpHandler.getInstance()));
                // Instrumenting is needed only when the caller asked for it and the package check
                // returns YES.
                this.needsInstrument.set(instrument && instrumentation.get().checkInstrumentation() == InstrumentationCheck.YES);
                this.version = instrumentation.get().getAppVersion();
                this.bundleId = instrumentation.get().getBundleId();
            } catch (InternalException ie) {
                // User-input errors from inspection abort the load; other internal errors and any
                // other exception let it continue with the fields set so far.
                if (InternalException.USER_INPUT_ERROR.equals(ie.getCauseId())) throw ie;
            } catch (Exception e) {
                _log.warn("Failed to check instrumentation. continuing " + e.getMessage());
            }
            // Registration runs outside the try block, so its failures reach the caller, and it
            // resets bundleId and appEntry from the package's own properties.
            installFromPath(file);
            isLocalFile.set(true);
            sourceType.set(AppSource.LOCAL_FROM_PATH);
        } else {
            // An empty repository is reloaded once so the lookup below does not fail just because
            // nothing was loaded yet.
            if (AppRepository.getInstance().getApplicationCount() == 0) {
                AppRepository.getInstance().reload();
            }

            appEntry.set(AppUtils.getApp(this.appPath, id));

            if (this.appEntry.isEmpty()) {
                throw new InternalException(null, "iOS application not found in Application manager. Application path: " + this.appPath, InternalException.USER_INPUT_ERROR);
            }

            if (appEntry.get().isCloudApp()) {
                this.sourceType.set(AppSource.CLOUD_FROM_APPLICATION_MANAGER);
                return sourceType.get();
            }

            this.bundleId = this.appEntry.get().getPackageName();
            this.version = this.appEntry.get().getVersionName();

            selectApplicationFile();

            // selectApplicationFile leaves sourceFile empty only when neither candidate file
            // exists.
            if (this.sourceFile.isEmpty()) {
                throw new InternalException(null, "The application file is missing from both original-apks and apks directories", InternalException.OPERATION_FAILURE);
            }

            try {
                instrumentation.set(new IosInstrumentation(sourceFile.get(), getApkFolder(), null, null, NoOpHandler.getInstance()));
            } catch (IOException e) {
                throw new InternalException(e, "iOS application - error while preparing application", InternalException.USER_INPUT_ERROR);
            }
            this.isLocalFile.set(false);
            this.sourceType.set(AppSource.LOCAL_FROM_APPLICATION_MANAGER);
        }
        // Reached by both local branches once the source is fixed; the cloud branch returned
        // earlier.
        instrumentation.get().prepare();

        return sourceType.get();
    }

    /**
     * Chooses between the file under the apk folder and the original copy in the work folder. When
     * instrumenting, the apk-folder file is preferred and treated as already instrumented, and the
     * original is used and instrumented only if that file is missing; without instrumenting the
     * original is preferred. Example: instrument true, apk-folder file missing, original present
     * gives sourceFile as the original with needsInstrument true.
     */
    private void selectApplicationFile() {
        File originalCopy = new File(getWorkFolder(), this.appEntry.get().getOriginalName());
        File typical = this.appEntry.get().getFile();

        // Refuses an entry whose file lies outside the apk folder before any file is chosen.
        if (!typical.toPath().startsWith(this.getApkFolder().toPath())) {
            throw new InternalException(null, "Wrong assumption - application is not under apk folder: " + this.appEntry.get().getFile(), InternalException.INTERNAL_ERROR);
        }

        if (instrument) {
            if (typical.exists()) {
                needsInstrument.set(false);
                sourceFile.set(typical);
            } else if (originalCopy.exists()) {
                needsInstrument.set(true);
                sourceFile.set(originalCopy);
            }
        } else {
            this.needsInstrument.set(false);
            if (originalCopy.exists()) {
                sourceFile.set(originalCopy);
            } else if (typical.exists()) {
                sourceFile.set(typical);
            }
        }
    }

    /**
     * Registers the package in the app repository under its file.name property, reloads the
     * repository and finds the entry by the bundleIdentifier property, all under the per-bundle
     * lock so handlers for the same bundle do not add and reload at the same time.
     */
    private void installFromPath(File file) {
        // bundleId may still be null if inspection failed; ConcurrentHashMap rejects a null key,
        // so an empty key is used in that case.
        synchronized (getBundleLock(bundleId == null ? "" : bundleId)) {
            AtomicFlag<Properties> ap = new AtomicFlag<>();
            try {
                _log.info("Will load IPA: " + file.getAbsolutePath());
                ap.set(getProfileLoader().loadProperties(this.instrumentation.get(), NoOpHandler.getInstance()));
            } catch (Exception e) {
                throw new InternalException(e, "could not load properties for application " + file, InternalException.UNKNOWN);
            }

            try {
                String fileName = ap.get().getProperty("file.name");
                AppRepository.getInstance().addApplication(file, fileName);
                AppRepository.getInstance().reload();
                this.bundleId = ap.get().getProperty("bundleIdentifier");
                this.appEntry.set(AppRepository.getInstance().findByPackageName(this.bundleId));
            } catch (IOException e) {
                throw new InternalException(e, "iOS application preparation failed when installing from path.", InternalException.OPERATION_FAILURE);
            }
        }
    }

    /**
     * Bundle id plus a fixed "1" inside the chosen profile's folder, so the same bundle and
     * profile give the same file and a previous output can be reused.
     */
    private File getTempInstallFile() {
        return new File(provisionProfile.get().getFolder(), bundleId + "." + "1" + ".ipa");
    }

    /**
     * A missing setting counts as false, and Boolean.parseBoolean turns any value other than
     * "true" in any case into false.
     */
    private boolean isKeepTempInstallFiles() {
        return Optional.ofNullable(getSettings().getSetting("ios.keep.temp.install.files"))
                .map(Boolean::parseBoolean)
                .orElse(false);
    }

    /**
     * putIfAbsent followed by get hands every caller with the same id the same object, even when
     * two threads race to create it.
     */
    private static Object getBundleLock(String bundleId) {
        lockMap.putIfAbsent(bundleId, new Object());
        return lockMap.get(bundleId);
    }

    /**
     * This and the getters below return the override when set and otherwise the shared default;
     * unlike getProfileLoader, they do not cache the default.
     */
    private ProductSettings getSettings() {
        if (null == settingsStore) {
            return ProductSettings.getInstance();
        }
        return settingsStore;
    }

    /**
     * With no override, the device trust-ignored setting decides the flag passed to path
     * resolution.
     */
    private boolean getInstrumentOverride() {
        if (null != overrideFlag) return overrideFlag;
        return AbstractDevice.isTrustIgnored();
    }

    private File getApkFolder() {
        if (null != apkFolderOverride) return apkFolderOverride;
        return DeviceUtils.getApkDirectory();
    }

    private File getWorkFolder() {
        if (null != this.workFolderOverride) return workFolderOverride;
        return DeviceUtils.getOriginalApkDirectory();
    }


    private TempFileManager getTempFileFactory() {
        if (null != tempFileFactory) return tempFileFactory;
        return TempFileManager.getInstance();
    }
}
