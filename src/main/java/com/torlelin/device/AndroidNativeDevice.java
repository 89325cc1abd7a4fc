/*
 * Drives an Android device for native app automation: launching apps with or without an
 * instrumentation server, installing and uninstalling packages, running scripts against elements,
 * and serving browser tab and Wi-Fi address queries. invoke picks a launch path. An instrumented
 * launch starts the server with am instrument on a chosen port, forwards that port to the host,
 * binds the injector to the address and proves readiness by finding a view element. The shared
 * fields nativePort and instrumentationInfo are set in that order and reused later by
 * ensureInstrumentation to reconnect. sendCommand resolves a file or repository entry, instruments
 * it when no skeleton exists, then uninstalls and installs with one retry.
 */
package com.torlelin.device;

import com.torlelin.cloudserver.api.CloudServerDeviceInfo;
import com.torlelin.device.android.AndroidDeviceUtils;
import com.torlelin.device.instrumentation.InstrumentationHelper;
import com.torlelin.device.instrumentation.android.AndroidInstrumentation;
import com.torlelin.device.instrumentation.android.ApkInfo;
import com.torlelin.device.instrumentation.android.InstrumentationListener;
import com.torlelin.device.instrumentation.android.InstrumentationResult;
import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.imagestudio.app.AppPackage;
import com.torlelin.imagestudio.app.Analytics;
import com.torlelin.imagestudio.app.AppRepository;
import com.torlelin.imagestudio.app.ActionType;
import com.torlelin.imagestudio.app.AppUtils;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.imagestudio.model.ProjectManager;
import com.torlelin.application.StudioConfig;
import com.torlelin.utils.Resources;
import com.torlelin.utils.ThreadWaits;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.licenseutil.LicenseProvider;
import com.torlelin.javascript.HeadlessJavaScriptEngine;
import com.torlelin.device.android.AndroidDevice;
import com.google.common.base.Strings;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.boon.Lists;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

/**
 * Also implements SecurityModeSettable, so callers can change the running app's security mode
 * through the live instrumentation.
 */
public class AndroidNativeDevice extends BaseDevice2 implements SecurityModeSettable {
  /**
   * -1 means unset; getChromeLoadTimeout then falls back to the per-device minimum from
   * getMinValue.
   */
  private int chromeLoadTimeout = -1;

  public AndroidNativeDevice(AndroidDevice aDevice) {
    super(aDevice);
    // Here the category is detected from the live device, while the other two constructors take it
    // from the supplied info.
    setDeviceCategory(DeviceUtils.detectDeviceCategory(aDevice));
  }

  public AndroidNativeDevice(DeviceInfo deviceInfo) {
    super(deviceInfo);
    setDeviceCategory(deviceInfo.getCategory());
  }

  public AndroidNativeDevice(CloudServerDeviceInfo deviceInfo) {
    super(deviceInfo);
    setDeviceCategory(DeviceCategory.fromString(deviceInfo.getDeviceCategory()));
  }

  @Override
  public void invoke(String name, ArgumentMap args) {
    // Both flags are unboxed when used, so args must supply relaunch and instrumented.
    Boolean stop = args.getBoolean("relaunch");
    Boolean instrumentedRequested = args.getBoolean("instrumented");
    println("LAUNCH: native launch a: " + name + ", instu:" + instrumentedRequested + " stop: " + stop );
    AppPackage app = AppRepository.getInstance().findByName(name);
    boolean isPreInstalled = false;
    if (app != null) {
      isPreInstalled = app.isPreInstalled();
    }
    // A preinstalled app is never launched instrumented, whatever was requested. A name missing
    // from the repository counts as not preinstalled.
    boolean instrumented = instrumentedRequested && !isPreInstalled;
    // Manual mode and browser names go through the name-based launch; any other name is treated as
    // a component name and launched directly.
    if (StudioConfig.manualMode || AppUtils.isBrowserName(name)) {
      launchAppByName(name, stop, instrumented);
    } else {
      launchApp(name, instrumented, stop);
    }
  }

  private void launchApp(final String name, final boolean instrumented, final boolean stop) {
    // A component name may carry a language suffix. For example, 'com.x/.Main;lang=fr' splits into
    // the component 'com.x/.Main' and the lang 'fr', which is passed on to the instrumentation
    // command.
    String componentName = stripCloudPrefix(name);
    String lang = null;
    if (componentName != null && componentName.contains(";lang=")) {
      String[] strings = componentName.split(";lang=");
      componentName = strings[0];
      lang = strings[1];
    }
    setActivityName(componentName);
    if (!instrumented) {
      launchApplication(packageName, launchOptions, stop);
      // A plain launch turns the screen transform off, as the instrumented path also does in its
      // finally block.
      getScreenInjector().setTransformEnabled(false);
    } else {
      startInstrumentedApp(stop, lang);
    }
  }

  private void startInstrumentedApp(boolean stop, String lang) {
    // A running process with live instrumentation is reused unless a relaunch was requested.
    if(tryReuseRunningApp(stop)) {
      return;
    }
    if(stop){
      println("LAUNCH: Stop package: " + packageName);
      applicationClose(packageName);
    }
    // Makes two attempts: a first failure is logged and retried after a reset, and the second
    // rethrows. The order matters: pick a port, honor the minimum gap since launchStartTime, start
    // the server on that port, forward and bind to it, then launch the app and confirm that
    // elements are visible.
    for (int i = 0; i < 2; i++) {
      println("LAUNCH: init instrumentation #" +i);
      resetInstrumentation();
      try {
        nativePort = findNetstatFreePort();
        waitMinimumLaunchTime();
        runInstrumentCommand(lang, nativePort);
        registerInstrumentation();
        launchApplication(packageName, launchOptions, false);
        waitForNativeReady();
        return;
      } catch (RuntimeException e) {
        println("LAUNCH: fail on iteration: "+ i);
        getScreenInjector().setTransformEnabled(false);
        // On the final attempt, a remote device that still has the package installed gets a
        // localized message instead of the raw error.
        if (i == 1) {
          if (deviceInfo.isRemote() && isPackageInstalled(packageName, false)) {
            String message8 = Resources.getString("appManager.ErrorDialog.message8");
            _log.warn("Failed to launch " + packageName + ". " + message8);
            throw new RuntimeException(message8);
          }
          throw e;
        }
      } finally {
        // Runs on success, on failure and before a retry alike, so the transform is off whenever
        // this method returns or throws.
        getScreenInjector().setTransformEnabled(false);
      }
    }
    Analytics.track(packageName, getAgentVersion(), ActionType.INSTRUMENTED, 2);
  }

  /**
   * Must follow runInstrumentCommand. It waits for the port to show in netstat, forwards it to the
   * host and hands the resulting address to the injector. ensureInstrumentation also calls it to
   * reconnect a dead instrumentation on the existing nativePort.
   */
  protected void registerInstrumentation() {
    waitForPortListening(nativePort);
    instrumentationInfo = getNativeAddress(nativePort);
    getAutomationInjector().initInstrumentation(getTimeout(), instrumentationInfo);
  }

  private void waitForNativeReady() {
    long startTime = System.currentTimeMillis();
    // The timeout is 10 s, doubled to 20 s on remote devices, plus 10 s unless fast.launch is
    // exactly "false". For example, a remote device with fast.launch unset waits 30 s.
    long fastLaunchExtra = 10000L;
    long totalTimeoutAfterLaunch = 10000L;
    if (getDeviceInfo().isRemote()) {
      totalTimeoutAfterLaunch *= 2L;
    }
    if (!"false".equals(getDeviceProperty("fast.launch"))) {
      totalTimeoutAfterLaunch += fastLaunchExtra;
    }
    // waitForDevice first ensures the instrumentation is alive and then searches for a view, so
    // both conditions must hold.
    boolean ok = waitForDevice(totalTimeoutAfterLaunch);
    if (!ok) {
      _log.debug("waitForInstrumentedNative time is " + (System.currentTimeMillis() - startTime));
      throw new RuntimeException("Failed to identify instrumented UI elements after launch.");
    }
    // Stores the version in the shared field only after the UI is confirmed reachable.
    checkInstrumentationVersion();
    _log.info("Native wait time: " + (System.currentTimeMillis() - startTime));
    println("LAUNCH: Native check OK");
  }

  private void checkInstrumentationVersion() {
    instrumentationVersion = getAutomationInjector().getInstrumentation().getInstrumentationVersion();
    // Any value other than 5.2 only logs warnings; the launch still counts as successful.
    if (instrumentationVersion != 5.2) {
      _log.warn("Application instrumentation version is " + instrumentationVersion);
      _log.warn("Application instrumentation version should be 5.2");
      String msg = Resources.getString("application.Launch.Instrumentation.Version");
      _log.warn(msg);
    }
  }

  private InetSocketAddress getNativeAddress(int remotePort) {
    InetSocketAddress address;
    try {
      // Passes -1 for the local side and the device port as the remote side. Checked failures are
      // wrapped unchecked so that the launch loop, which catches RuntimeException, retries on
      // them.
      address = getPortForwarder().openForward(-1, remotePort, "native");
    } catch (Exception e) {
      e.printStackTrace();
      RuntimeException exception = new RuntimeException(e);
      throw exception;
    }
    _log.info("LAUNCH: will use native port: " + address);
    return address;
  }

  private void waitForPortListening(int port) {
    long startTime = System.currentTimeMillis();
    String netstat = null;
    // Polls netstat up to 12 times on remote devices or 8 times locally, with no pause between
    // tries, and stops once the port digits appear as a plain substring. The method never throws:
    // if the port never shows, it simply returns and forwarding proceeds.
    int tries = getDeviceInfo().isRemote() ? 12 : 8;
    for (int i = 0; i < tries; i++) {
      try {
        netstat = runAdbOrShell("netstat", "-an");
      } catch (Exception e) {
        _log.error("Failed to run netstat", e);
      }
      if (netstat != null && netstat.contains(String.valueOf(port))) {
        break;
      }
    }
    println("LAUNCH: Waiting for the instrumented application to launch. "
                    + (System.currentTimeMillis() - startTime));
  }

  private void runInstrumentCommand(String lang, int port) {
    println("LAUNCH: run instrument");
    LicenseProvider mgr = LicenseManager3.getCurrentLicense();
    String version = mgr.getVersion();
    AppConfiguration configProps = AppConfiguration.getInstance();
    Boolean securityType = configProps.getBoolean(ProjectProperty.INSTRUMENTATION_SECURITYMODE);
    // Builds one shell command from the port and timeout, the optional quoted lang, the
    // security-mode flag from the project configuration (printed as true, false or null), the
    // license version if any, and the quoted test package with its instrumentation class.
    String am = "am instrument -e port " + port +
            " -e timeout " + getTimeout() +
            (lang != null ? " -e lang " + shellQuote(lang) : "") + " " +
            " -e disableSecurityMode " + securityType + " " +
            (version != null ? " -e seeTestVersion " + version : "") + " " +
            shellQuote(InstrumentationUtils.getTestPackageName(packageName) + "/com.torlelin.android.ServerInstrumentation");

    // Gives the shell call 30 seconds.
    String s = runShell(am, 30000);
    // An INSTRUMENTATION_FAILED reply aborts at once with an operation failure that points at the
    // test package install.
    if (s != null && s.contains("INSTRUMENTATION_FAILED:")) {
      _log.error("Run fail: " + s);
      throw new InternalException(null,
              "Launch Instrumentation failed. Please verify that the instrumented application is installed on the device",
              InternalException.OPERATION_FAILURE);
    }
    println("LAUNCH: " + s);
    // Any other output containing FAILED gets a single retry after 5 seconds; a second FAILED
    // throws.
    if (s != null && s.contains("FAILED")) {
      ThreadWaits.sleep(5000L);
      s = runShell(am, 30000);
      println("LAUNCH: " + s);
      if (s != null && s.contains("FAILED")) {
        throw new RuntimeException("Instrumentation has failed.");
      }
    }
  }

  /** Asks the instrumented element for a property: the name and its argument go as one attribute name. */
  private String getElementProperty(String property, String argument, WebElement elem) {
    return elem.getAttribute(property + argument);
  }

  /** An application bundled on the cloud server installs through the cloud. */
  private ActivityInfo installFromAppInfo(AppPackage appInfo, boolean isInstrumented, boolean isReset, InstrumentationListener listener) {
    return installCloudApp(appInfo, isInstrumented, isReset, null);
  }

  /**
   * Wraps the value in single quotes for the device shell and turns each embedded quote into '\''.
   * For example, it's becomes 'it'\''s'.
   */
  private static String shellQuote(String value) {
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * Sleeps so that at least 8 s pass since launchStartTime. With 3 s elapsed it sleeps 5 s; with 9
   * s elapsed it does not sleep.
   */
  private void waitMinimumLaunchTime() {
    long launchMinimumTime = 8000L;
    long remains = launchMinimumTime - (System.currentTimeMillis() - launchStartTime);
    if (remains > 0L)
      ThreadWaits.sleep(remains);
  }

  @Override
  protected boolean ensureInstrumentation() {
    // INSTRUMENTATION_NEW_VERSION picks the recovery path. Old mode re-registers on the current
    // nativePort only when the injector reports it dead, and new mode hands the forwarder to the
    // injector. Either way, the result is the injector's liveness after the attempt.
    ProjectProperty prop = ProjectProperty.valueOf("INSTRUMENTATION_NEW_VERSION");
    Boolean _new = AppConfiguration.getInstance().getBoolean(prop);
    if (!_new) {
      if (getAutomationInjector().isInstrumentationDead()) {
        registerInstrumentation();
      }
    } else {
      getAutomationInjector().ensureInstrumentation(getPortForwarder(), getTimeout());
    }
    return getAutomationInjector().isInstrumentationAlive();
  }

  /**
   * Reads netstat once, then for up to 10 s keeps asking for a free host port until one whose
   * digits are absent from that snapshot. A failed netstat leaves the snapshot empty, so the first
   * candidate wins. If a lookup throws, the previous value, starting at -1, is tested and may be
   * returned.
   */
  private int findNetstatFreePort() {
    String netstat = "";
    try {
      netstat = runAdbOrShell("netstat", "-an");
    } catch (Exception e) {
      e.printStackTrace();
    }
    int tryPort = -1;
    long a = System.currentTimeMillis();
    long waitUpTo = 10000L;
    while ((System.currentTimeMillis() - a < waitUpTo)) {
      try {
        tryPort = AndroidDeviceUtils.findFreePort();
      } catch (Exception ignored) {
      }
      if (!netstat.contains(String.valueOf(tryPort))) {
        return tryPort;
      }
    }
    return tryPort;
  }

  /**
   * Returns true only when the process runs, the instrumentation is or becomes alive, no relaunch
   * was asked and a view is found with a zero timeout; the app is brought forward first.
   * ensureInstrumentation runs before the stop check, so a reconnect can happen even when a
   * relaunch follows. Any exception counts as no reuse.
   */
  private boolean tryReuseRunningApp(boolean stop) {
    try{
      if(isProcessRunning(packageName) && ensureInstrumentation() && !stop) {
        launchApplication(packageName, launchOptions, false);
        boolean ok = waitForDevice(0L);
        if (!ok) {
          println("LAUNCH: Native is not running");
          return false;
        } else {
          println("LAUNCH: Native is running OK");
        }
        getScreenInjector().setTransformEnabled(false);
        return true;
      }
    } catch (Exception e) {
      _log.error("Exception caught", e);
    }
    return false;
  }

  /** execute given javascript and return result */
  @Override
  public String getElementText(WebElement elem, int scriptTimeout, String scriptToExecute, long napTime) {
    ProjectManager pm = ProjectManager.getInstance();
    // js_nap_time is in milliseconds. For agent versions below 5.0 and scripts not already in the
    // javascript:(function(){ form, a positive value pads the run to at least that long with a
    // busy loop capped at 1e7 iterations. For example, a nap of 500 and a script taking 200 ms
    // spin about 300 ms more.
    int js_nap_time = pm.getCurrentProject().getFlagIndex(ProjectProperty.JS_NAP_TIME);
    if (getVersion() < 5.0) {
      // Spaces are stripped only for the prefix test; the script that runs keeps them.
      String noSpaces = scriptToExecute.replaceAll(" ", "");
      if (!noSpaces.startsWith("javascript:(function(){")) {
        if (js_nap_time > 0) {
          String scriptToCreate = "function sleep(milliseconds) {\n" +
                          "var start = new Date().getTime();\n" +
                          "for (var i = 0; i < 1e7; i++) {\n" +
                          "  if ((new Date().getTime() - start) > milliseconds){\n" +
                          "    break;\n" +
                          "  }\n" +
                          "}\n" +
                          "}\n" +
                          "var startTime = new Date().getTime();" + scriptToExecute;
          scriptToCreate += "\n" +
                                  "var endTime = new Date().getTime();\n" +
                                  "if(startTime+" + js_nap_time + " >= endTime){" +
                                  "sleep(" + js_nap_time + "-(endTime-startTime));} ";
          scriptToExecute = scriptToCreate;
        }
      }
    }
    // The script is timestamped and wrapped to return JSON, then syntax-checked locally, so bad
    // input fails as USER_INPUT_ERROR before it reaches the device.
    String script = HybridWebElement.initAndCompressWithJsonResult(HybridWebElement.addTimeStamp(scriptToExecute), isChromeForeground(), getVersion());
    Exception syntaxError;
    if ((syntaxError = HeadlessJavaScriptEngine.INSTANCE.checkSyntax(script)) != null) {
      throw new InternalException(syntaxError, syntaxError.getMessage(), InternalException.USER_INPUT_ERROR);
    }
    // In the foreground browser the script goes to the browser client with a 100-second timeout.
    // Otherwise it travels through the element attribute channel.
    if (isChromeForeground()) {
      return chromeClient.executeJavaScript(script, 100000L);
    } else {
      try {
        String text = getElementProperty("javascript.run:", script, elem);
        _log.debug("Javascript result:" + text);
        return text;
      } catch (WebDriverException e) {
        String message = e.getMessage();
        // This UI-thread error from the app becomes an empty result; every other driver error
        // propagates.
        if (message != null && message.startsWith("Only the original thread that created a view hierarchy can touch its views.")) {
          return "";
        } else {
          throw e;
        }
      }
    }
  }

  @Override
  public boolean waitForDevice(long timeOut) {
    // The element search needs live instrumentation, so a failed ensure returns false without
    // searching.
    boolean b = ensureInstrumentation();
    if (!b) {
      _log.warn("instrumentation == null");
      return false;
    }
    // The native check flag is lowered only for this search and restored in the finally block,
    // even after an exception.
    nativeCheckDisabled = false;
    try {
      // Success means any android.view.View is found within timeOut; errors are logged and
      // reported as false.
      return findElementInArea("class", "android.view.View", 0, timeOut, null, false, null) != null;
    } catch (Exception e) {
      _log.warn("Failed to identify instrumented UI elements", e);
      return false;
    } finally {
      nativeCheckDisabled = true;
    }
  }

  @Override
  public String getCurrentBrowserTabId() {
    // Tab queries are served only while the browser is in the foreground; otherwise the call is a
    // user input error. An empty tab id is an operation failure.
    if (isChromeForeground()) {
      String activeTabId = getChromeController().getActiveTabId();
      if (Strings.isNullOrEmpty(activeTabId)) {
        throw new InternalException(null, "Failed to get current window handle.", InternalException.OPERATION_FAILURE);
      }
      return activeTabId;
    } else {
      throw new InternalException(null, "Operation only supported when Chrome is in the foreground.", InternalException.USER_INPUT_ERROR);
    }
  }

  @Override
  public List<String> getBrowserTabs() {
    List<String> result;
    if (isChromeForeground()) {
      result = getChromeController().getTabIdList();
      // An empty tab list is an error, so a returned list always holds at least one id.
      if (Lists.isEmpty(result)) {
        throw new InternalException(null, "Failed to get window handles, or no window is open.", InternalException.OPERATION_FAILURE);
      }
      return result;
    } else {
      throw new InternalException(null, "Operation only supported when Chrome is in the foreground.", InternalException.USER_INPUT_ERROR);
    }
  }

  @Override
  public boolean hasFeature(String id) {
    // Switches the foreground browser to the tab with the given id and returns true. A failed
    // switch throws instead of returning false.
    if (isChromeForeground()) {
      boolean b = getChromeController().switchToTab(id);
      if (!b) {
        throw new InternalException(null, "Failed to switch to tab.", InternalException.OPERATION_FAILURE);
      }
      return true;
    } else {
      throw new InternalException(null, "Operation only supported when Chrome is in the foreground.", InternalException.USER_INPUT_ERROR);
    }
  }

  @Override
  protected boolean uninstall(String packageName, boolean restartADB, boolean removeData, boolean isCurrentPackage, boolean uninstallSkeleton) {
    try {
      // Names with the cloud: prefix go through the cloud uninstall without the prefix. Local
      // packages run adb uninstall, first on the test package when a skeleton is in use and then
      // on the app itself. Removing the current package also marks the browser inactive.
      if (packageName != null && packageName.startsWith("cloud:")) {
        packageName = stripCloudPrefix(packageName);
        return uninstallCloudApp(packageName, false);
      } else {
        println("Uninstall: " + packageName);
        if (uninstallSkeleton) {
          String testPackage = InstrumentationUtils.getTestPackageName(packageName);
          AndroidDeviceUtils.uninstallApk(getAdbRunner(), testPackage, true);
        }
        AndroidDeviceUtils.uninstallApk(getAdbRunner(), packageName, removeData);
        if (currentPackage.equalsIgnoreCase(packageName)) {
          chromeActive = false;
        }
      }
      // Any exception yields false, but the finally block still resets instrumentation when
      // isCurrentPackage is set.
      return true;
    } catch (Exception e) {
      _log.error("Exception caught", e);
      return false;
    } finally {
      if (isCurrentPackage) {
        resetInstrumentation();
      }
    }
  }

  /**
   * Resolves pathOnHost to an installable file and package, instruments it if needed, then
   * reinstalls. A path that is not an existing file is looked up in the repository, which is
   * reloaded first if empty. Blacklisted entries fail, bundles go to the cloud install, and other
   * entries give their stored file and package. Version-2 entries are forced to install without
   * instrumentation. Returns the package, activity and skeleton origin.
   */
  @Override
  public ActivityInfo sendCommand(String pathOnHost, boolean isInstrumented, boolean isSigned, boolean isReset, long watchTime, InstrumentationListener listener) {
    String packageName = null;
    String activityName = null;
    String resignApkPath = null;
    int size = 0;
    String appPath = readFileIgnoringTrust(pathOnHost);
    String skeletonOrigin = null;
    File file = new File(appPath);
    if (!file.exists()) {
      if (AppRepository.getInstance().getApplicationCount() == 0) {
        AppRepository.getInstance().reload();
      }
      AppPackage appInfo = AppUtils.getApp(appPath, watchTime);
      if (appInfo != null) {
        if (appInfo.isBlacklisted()) {
          String message = Resources.getString("application.blacklist.message");
          throw new InternalException(null, message, InternalException.OPERATION_FAILURE);
        }
        if (appInfo.isPreInstalled()) {
          File appFile = appInfo.getFile();
          appPath = appFile.getAbsolutePath();
          packageName = appInfo.getPackageName();
          if (appInfo.getVersion() == 2) {
            isInstrumented = false;
          }
        } else if (appInfo.isBundle()) {
          return installFromAppInfo(appInfo, isInstrumented, isReset, listener);
        } else {
          File appFile = appInfo.getFile();
          appPath = appFile.getAbsolutePath();
          // The skeleton sits beside the app with an 'a.' prefix, e.g. /apps/foo.apk pairs with
          // /apps/a.foo.apk.
          resignApkPath = new File(appFile.getParentFile(), "a." + appFile.getName()).getAbsolutePath();
          packageName = appInfo.getPackageName();
          if (appInfo.getVersion() == 2) {
            isInstrumented = false;
          }
          skeletonOrigin = appInfo.getSkeletonOrigin();
        }
      } else if (AppConfiguration.getInstance().getBoolean(ProjectProperty.valueOf("INSTRUMENTATION_NEW_VERSION"))) {
        isInstrumented = true;
      }
    }
    // An instrumented install without a skeleton path from the repository looks for the skeleton
    // beside the resolved file.
    if (isInstrumented && resignApkPath == null) {
      File resolvedFile = new File(appPath);
      resignApkPath = new File(resolvedFile.getParentFile(), "a." + resolvedFile.getName()).getAbsolutePath();
    }
    // The skeleton counts only if its file actually exists on disk.
    boolean hasSkeleton = resignApkPath != null && new File(resignApkPath).exists();
    File origFile = new File(appPath);
    if (!origFile.exists())
      throw new RuntimeException("File not found: " + appPath);
    String installPath = appPath;
    // Without a skeleton, instrumentation runs now. Its output replaces the input in the
    // repository and becomes the install path. A result that is not a single APK also supplies the
    // skeleton.
    if (!hasSkeleton && isInstrumented) {
      try {
        File inputFile = new File(appPath);
        InstrumentationResult instrumentedApp = AndroidInstrumentation.instrument(null, appPath, true, null, isSigned, listener);
        packageName = instrumentedApp.getPackageName();
        activityName = instrumentedApp.getMainActivity();
        boolean singleApk = instrumentedApp.isSingleApk();
        File outputFile = instrumentedApp.getInstrumentedFile();
        if (outputFile != null) {
          AppRepository.getInstance().replaceFile(inputFile, outputFile.getName());
          installPath = outputFile.getAbsolutePath();
          AppRepository.getInstance().registerFile(outputFile.getName());
          InstrumentationHelper.updateVersionName(AppRepository.getInstance().reload());
        }
        if (!singleApk) {
          resignApkPath = instrumentedApp.getSkeletonFile().getAbsolutePath();
          hasSkeleton = resignApkPath != null && (new File(resignApkPath)).exists();
        }
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    // Falls back to parsing the original file; a parse failure leaves the package and activity
    // unknown.
    if (packageName == null) {
      ApkInfo parserInfo = null;
      try {
        parserInfo = InstrumentationUtils.parseApk(new File(appPath), true);
        packageName = parserInfo.packageName;
        activityName = parserInfo.activityName;
      } catch (Exception ignored) {
      }
    }
    // uninstallInfo is true when no package is loaded yet or this package matches the loaded one,
    // so the uninstall also resets instrumentation.
    boolean uninstallInfo = false;
    if (packageName != null) {
      // Known apps are refused with the same message as blacklisted ones.
      if (AppUtils.matchesKnownApp(packageName)) {
        String message = Resources.getString("application.blacklist.message");
        throw new InternalException(null, message, InternalException.OPERATION_FAILURE);
      }
      if (this.packageName == null) {
        if (packageName != null) {
          uninstallInfo = true;
        }
      } else if (this.packageName.equals(packageName)) {
        uninstallInfo = true;
      }
    }
    // A skeleton path with no file behind it is dropped, so only the app gets installed.
    if (!hasSkeleton) {
      _log.warn("Skeleton doesn't exist: " + resignApkPath);
      resignApkPath = null;
    }
    // Uninstall then install, with one retry of both after any failure; a second failure
    // propagates. Data is removed only when isReset is false.
    try {
      uninstall(packageName, false, !isReset, uninstallInfo, hasSkeleton);
      installApps(isReset, installPath, resignApkPath);
    } catch (Exception e) {
      _log.warn("Failed to install apk. Retrying.", e);
      uninstall(packageName, false, !isReset, uninstallInfo, hasSkeleton);
      installApps(isReset, installPath, resignApkPath);
    }
    ActivityInfo info = new ActivityInfo();
    info.setPackageName(packageName);
    info.setActivityName(activityName);
    info.setSkeleton(skeletonOrigin);
    // Tracked as INSTRUMENTED or DEBUG according to the final isInstrumented, which a version-2
    // entry may have turned off.
    Analytics.track(packageName, "android", isInstrumented ? ActionType.INSTRUMENTED : ActionType.DEBUG, 1);
    return info;
  }

  @Override
  public boolean clearBrowserData(boolean resign, boolean sign) {
    // Clears the browser package data. If the browser was in the foreground, it is relaunched by
    // name with stop false and instrumented true. Returns true in every case.
    boolean restore = isChromeForeground();
    applicationClearData(chromePackage);
    if (restore) {
      launchAppByName("chrome:", false, true);
    }
    return true;
  }

  @Override
  public int getChromeLoadTimeout() {
    return chromeLoadTimeout != -1 ? chromeLoadTimeout : getMinValue();
  }

  @Override
  public void setChromeLoadTimeout(int timeout) {
    chromeLoadTimeout = timeout;
  }

  @Override
  public int getMinValue() {
    // The minimum comes from the device setting, evaluated for this device's info.
    return DeviceSetting.CHROME_LOAD_TIMEOUT.getIntFor(deviceInfo);
  }

  @Override
  public InetAddress getWifiAddress() {
    try {
      // Reads wlan0's address from the ip output and falls back to the DHCP property. Returns null
      // when both are blank or any step throws.
      String ipCmdOutput = runAdbOrShell("ip addr show dev wlan0");
      String ipAddress = parseIpAddress(ipCmdOutput);
      if (ipAddress == null || ipAddress.trim().isEmpty()) {
        ipAddress = runShellCommand("getprop dhcp.wlan0.ipaddress");
        if (ipAddress == null || ipAddress.trim().isEmpty()) {
          _log.error("Failed to retrieve IP address of the deviceID=" + getDeviceInfo().getSerialNumber());
          return null;
        }
      }
      return InetAddress.getByName(ipAddress.trim());
    } catch (Exception e) {
      _log.error("Exception caught when tried to retrieve IP address of the deviceID="
                      + getDeviceInfo().getSerialNumber(), e);
      return null;
    }
  }

  private String parseIpAddress(String ipCmdOutput) {
    String INET_PREFIX = "inet ";
    if (ipCmdOutput == null || ipCmdOutput.trim().isEmpty()) {
      return "";
    }
    int i = ipCmdOutput.indexOf(INET_PREFIX);
    if (i < 0) {
      return "";  // no IP address, possibly wlan0 is not connected
    }
    String sub = ipCmdOutput.substring(i + INET_PREFIX.length());
    int j = sub.indexOf("/");
    if (j < 0) {
      return "";
    }
    sub = sub.substring(0, j);
    return sub.trim();
  }

  @Override
  public void setSecurityMode(String securityType) {
    try {
      // Needs live instrumentation. Both that failure and any error from the instrumentation are
      // rethrown as INTERNAL_ERROR.
      if (!ensureInstrumentation()) {
        throw new RuntimeException("Instrumentation is not initialized.");
      }
      getAutomationInjector().getInstrumentation().setSecurityMode(securityType);
    } catch (Exception e) {
      throw new InternalException(e, "Unable to set application security mode", InternalException.INTERNAL_ERROR);
    }
  }
}
