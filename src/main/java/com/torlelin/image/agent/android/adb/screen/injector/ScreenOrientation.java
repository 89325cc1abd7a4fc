/*
 * Works out whether a device screen is in landscape and which rotations a ScreenCapturer applies
 * to portrait and landscape frames. configure reads per-device rotation overrides from
 * AppConfiguration and takes the orientation index from a port change, or else from an
 * OrientationDetector thread. From that it derives the landscape flag, passes it to the device's
 * injector, computes the two transforms and hands them to the capturer. configureOnce runs this
 * only while transformEnabled is false, and onPortChanged clears the flag so the next
 * configureOnce call redoes it.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.DeviceController;
import com.torlelin.device.DeviceGenericInfo;
import com.torlelin.device.DeviceInfoProvider;
import com.torlelin.device.PortChangeListener;
import com.torlelin.image.Rotation;
import com.torlelin.imagestudio.model.AppConfiguration;
import com.torlelin.logging.Log4jConfigurator;

import org.apache.log4j.Logger;

public class ScreenOrientation implements PortChangeListener {
  /**
   * Logger reference
   */
  private Logger log = Log4jConfigurator.getLogger(ScreenOrientation.class);
  /**
   * Tells is this device landscape mode
   */
  private boolean landscape = false;
  /**
   * The orientation index according to the orientation semantic
   */
  private int orientationIndex = 0;
  /**
   * Set by checkOrientationIssues for the models listed there; it changes both the landscape rule
   * and the transforms.
   */
  private boolean orientationIssue = false;
  private double screenWidth;
  private double screenHeight;
  /**
   * Manages the dynamics of image-screen transformation and orientation change identification
   */

  public ScreenOrientation() {
  }
  /**
   * Indicate weather the orientation detected should be transformed
   */
  private boolean transformEnabled = false;
  private Rotation portraitOverride = null;
  private Rotation landscapeOverride = null;
  private Rotation portraitTransform = null;
  private Rotation landscapeTransform = null;
  private boolean orientationLocked = false;

  /**
   * Accepts only the exact strings 0, 90, 180 and 270; anything else, including null or padded
   * text, gives null.
   */
  public static Rotation parseRotation(String str) {
    if (str != null){
      if(str.equals("0") ){
        return Rotation._0;
      }else{
        if(str.equals("90")){
          return Rotation._90;}
        else{
          if(str.equals("180"))
            return Rotation._180;
          else{
            if(str.equals("270"))
              return Rotation._270;
          }

        }
      }
    }
    return null;
  }

  /**
   * Properties are keyed by the device info string plus .landscape or .portrait. A missing or
   * unparsable value leaves the override null and falls back to 270 for landscape and 0 for
   * portrait, which computeTransforms may replace. A set value becomes both default and override,
   * so it wins over computeTransforms.
   */
  private void readOrientation(DeviceController device) {
    Rotation landscape = null;
    try {
      String str = AppConfiguration.getInstance()
          .getProperty(device.getDeviceInfo() + "." + "landscape");
      landscape = parseRotation(str);
    } catch (Exception e) {
      landscape = null;
    }

    Rotation portrait = null;
    try {
      String str = AppConfiguration.getInstance()
          .getProperty(device.getDeviceInfo() + "." + "portrait");
      portrait = parseRotation(str);
    } catch (Exception e) {
      landscape = null;
    }

    if (landscape != null) {
      landscapeTransform = landscape;
      landscapeOverride = landscape;
    } else {
      landscapeTransform = Rotation._270;
      landscapeOverride = null;
    }

    if (portrait != null) {
      portraitTransform = portrait;
      portraitOverride = portrait;
    } else {
      portraitTransform = Rotation._0;
      portraitOverride = null;
    }
  }

  public boolean isTransformEnabled() {
    return transformEnabled;
  }

  public void setTransformEnabled(boolean transformEnabled) {
    this.transformEnabled = transformEnabled;
  }

  /**
   * Instantiates orientation detection procedure for device instance
   */
  public void configure(DeviceController device, ScreenCapturer capturer, int w, int h) {
    deviceScreen = device.getAutomationInjector();
    screenHeight = h;
    screenWidth = w;
    log.warn("Screen size: w : " + w + " , H: " + h + " .");

    DeviceGenericInfo info = DeviceInfoProvider.getInstance().getGenericInfo(device);
    checkOrientationIssues(info);

    this.readOrientation(device);


    // set landscape according to device if forcedOrientation was not detected from injector
    if (forcedOrientation == -1) {
      // Reached only before any onPortChanged; after one, the port-derived value replaces
      // detection and no detector thread starts.
      orientationIndex = detectOrientation(w, h, device);
    }
    else{

      orientationIndex = forcedOrientation;
    }
    setSwapped(device.isSwapped());
    updateLandscape(screenWidth, screenHeight);
    syncLandscape(device);

    computeTransforms();
    // The capturer's portrait setter receives landscapeTransform and its landscape setter receives
    // portraitTransform; setPortraitTransform and setLandscapeTransform pair them the same way, so
    // changing one pairing means changing all three.
    if (capturer != null) {
      capturer.setPortraitRotation(this.landscapeTransform);
      capturer.setLandscapeRotation(this.portraitTransform);
    }
    log.warn("Screen capture orintation transformatopns : " + "PortraitTransformation : "
        + this.portraitTransform.toString() + " , " + "LandscapeTransformation : "
        + this.landscapeTransform + " .");
  }

  public void configureOnce(DeviceController device, ScreenCapturer capturer, int w, int h) {
    if (!isTransformEnabled()) {
      this.configure(device, capturer, w, h);
      setTransformEnabled(true);
    }
  }

  /**
   * Once true it stays true until resetOrientation, so later calls cannot turn swapped off.
   */
  public void setSwapped(boolean swapped) {
    if (!this.swapped) {
      this.swapped = swapped;
    }
  }

  /**
   * Hold weather this device is swapped
   */
  boolean swapped = false;
  AndroidDeviceInjector deviceScreen = null;

  /**
   * @return detect device's orientation
   */

  private int detectOrientation(int w, int h, DeviceController device) {

    // The detector's run reads the port number as the orientation; this loop checks every 100 ms
    // for up to 10 s. On timeout the thread keeps running and the detector's initial 0 is
    // returned.
    OrientationDetector detector = new OrientationDetector(this,device);

    detector.start();
    Long startTime = System.currentTimeMillis();
    Long currentTime = Long.valueOf(0);
    while ( (!detector.isDetected()) && (currentTime < 10000)){
      try{
        Thread.sleep(100);
        currentTime = System.currentTimeMillis() - startTime;
      }
      catch (InterruptedException e){
      }
    }

    if (!detector.isDetected()){
      log.error("Time out reached and didn't recieve valid data of full orientation");}

    log.warn("Orintation from device is: " + detector.getOrientation());
    return detector.getOrientation();
  }

  public boolean isLandscape() {
    // With a forced orientation, 1 means landscape and 0 portrait.
    if (forcedOrientation == -1)
      return this.landscape;
    else
      return forcedOrientation > 0;
  }


  /**
   *
   * @return current screen height
   */
  public double getScreenHeight() {
    return this.screenHeight;
  }

  /**
   *
   * @return current screen width
   */
  public double getScreenWidth() {
    return this.screenWidth;
  }

  public void setLandscape(boolean b) {
    this.landscape = b;
  }

  private void checkOrientationIssues(DeviceGenericInfo info) {
    if ((info == null) || (info.getManufacture() == null)) {
      return;
    }

    // Models are matched case-insensitively against these two names.
    String[] devices = { "KFOT", "KFJWI" };
    for (int i = 0; i < devices.length; i++) {
      if (info.getModel().equalsIgnoreCase(devices[i])) {
        this.orientationIssue = true;
        log.warn("The device : " + info.getName() + " belongs to devices list with orirntation issues");
        break;
      }
    }
  }

  /**
   * Example: a 1920x1080 screen without the issue flag gets landscape 0 and portrait 90, or
   * portrait 270 if swapped, while a 1080x1920 screen gets portrait 0 and landscape 270. For
   * flagged models, index 3 gives landscape 180 and any other index gives 0, with portrait 90.
   * Configured overrides are applied last.
   */
  private void computeTransforms() {
    if (this.orientationIssue) {
      if (this.orientationIndex == 1) {
        this.landscapeTransform = Rotation._0;
      }
      else {
        if (this.orientationIndex == 3) {
          this.landscapeTransform = Rotation._180;
        }
        else {
          this.landscapeTransform = Rotation._0;

        }
      }

      this.portraitTransform = Rotation._90;
    }
    else { if(screenWidth>screenHeight){
      this.landscapeTransform = Rotation._0;
      this.portraitTransform = Rotation._90;
      if(swapped) {
        this.landscapeTransform = Rotation._0;
        this.portraitTransform = Rotation._270;
      }

    }else {

      this.portraitTransform = Rotation._0;
      this.landscapeTransform = Rotation._270;
    }
    }

    // Overriden

    if (this.landscapeOverride != null) {
      this.landscapeTransform = this.landscapeOverride;
    }
    if (this.portraitOverride != null) {
      this.portraitTransform = this.portraitOverride;
    }


  }

  private void syncLandscape(DeviceController device) {
    if (this.deviceScreen != null) {
      this.deviceScreen.setStreaming(this.isLandscape());
    }
  }

  /**
   * Reset orientation to initial state
   */
  public void resetOrientation() {

    // forcedOrientation, screen size and the transforms are kept, so a later configure still
    // honours an earlier port change.
    this.landscape = false;
    this.orientationIndex = 0;
    this.orientationIssue = false;
    this.setTransformEnabled(false);
    this.swapped = false;
  }

  /**
   *
   * @param rotation
   *          the new rotation to be set as current (0=0,1=90,2=180,3=270)
   */
  public void setRotation(int rotation) {
    this.orientationIndex = rotation;
    updateLandscape(screenWidth, screenHeight);

  }

  /**
   * Uses the stored size fields. Without a forced value, a 1080x1920 screen at index 1 is
   * landscape, and a 1920x1080 screen at index 0 is landscape too; flagged models are landscape
   * only at index 1 or 3.
   */
  private void updateLandscape(double width, double height) {
    if (forcedOrientation != -1){
      landscape = forcedOrientation % 2 == 1;
      return;
    }
    this.landscape = false;
    if (orientationIssue) {

      if ((this.orientationIndex == 1) || (this.orientationIndex == 3)) {
        this.landscape = true;
      }
    }
    else if ((this.orientationIndex == 1) || (this.orientationIndex == 3)) {


      if(screenHeight>screenWidth){
        landscape=true;

      }

    } else if ((this.orientationIndex == 0) || (this.orientationIndex == 2)) {
      if(screenWidth>screenHeight&&(!orientationIssue)){
        landscape=true;

      }
    }
  }

  /**
   * @return the portraitTransform
   */
  public Rotation getPortraitTransform() {
    return this.portraitTransform;
  }

  public void setPortraitTransform(Rotation r,ScreenCapturer capturer) {
    this.portraitTransform = r;
    capturer.setLandscapeRotation(r);
  }

  public void setLandscapeTransform(Rotation r,ScreenCapturer capturer){
    this.landscapeTransform = r;
    capturer.setPortraitRotation(r);
  }

  public Rotation getLandscapeTransform() {
    return this.landscapeTransform;
  }

  private int forcedOrientation = -1;

  /**
   * Only the parity of the port matters: port 7 gives 1 (landscape) and port 4 gives 0; a repeat
   * of the current value changes nothing.
   */
  @Override
  public void onPortChanged(int port) {
    //store port
    int newLayout = port % 2;
    if (newLayout == forcedOrientation){
      return;
    }

    forcedOrientation = newLayout;
    setLandscape(newLayout > 0);
    if (deviceScreen != null)
      deviceScreen.setStreaming(newLayout > 0);
    setRotation(newLayout);
    // Clearing transformEnabled makes the next configureOnce call recompute the transforms for the
    // new layout.
    setTransformEnabled(false);
  }
}
