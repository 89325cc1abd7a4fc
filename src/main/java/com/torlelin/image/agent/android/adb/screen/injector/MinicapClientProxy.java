/*
 * Serves screen images for a locally attached Android device through a minicap session that the
 * DeviceSessions singleton creates or finds by serial. A MinicapDrawListener stores each incoming
 * ScreenDraw in lastDraw, and getScreenImage polls that reference until a draw with a new index
 * appears, then decodes it. Session calls go through withClient, which throws when no session can
 * be had. clientState makes a failed first creation disable all later attempts.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.IDevice;
import com.torlelin.device.DeviceEventListener;
import com.torlelin.device.DeviceLogger;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.ScreenMode;
import com.torlelin.device.android.ScreenSession;
import com.torlelin.device.android.minicap.DeviceController;
import com.torlelin.device.android.minicap.DeviceSessions;
import com.torlelin.device.android.minicap.ScreenDrawListener;
import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.LambdaLogger;
import com.torlelin.utils.ThreadWaits;

import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public class MinicapClientProxy implements DeviceEventListener, ScreenStream {
  private static final LambdaLogger log = LambdaLogger.getLogger(MinicapClientProxy.class);
  private ScreenDrawListener callback;
  private AtomicBoolean released = new AtomicBoolean(false);
  private final IDevice device;
  private final String deviceSerial;
  private final DeviceLogger deviceManager;
  private MinicapClientState clientState = MinicapClientState.NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT;
  private DeviceSessions minicapManager;
  final AtomicReference<ScreenDraw> lastDraw = new AtomicReference<>();
  /**
   * Starts at -1 so the first draw counts as new, unless its own index is -1.
   */
  private AtomicInteger lastIndex = new AtomicInteger(-1);
  /**
   * Frame interval in ms from the last setScreenParams or setRefreshRate; while it is 0,
   * getScreenImage checks lastDraw only once.
   */
  long timeout = 0;

  MinicapClientProxy(final DeviceLogger deviceManager, final IDevice device,
                     final String deviceName) {
    this.deviceManager = deviceManager;
    this.device = device;
    deviceSerial = deviceName;
    callback = createListener();
  }

  private ScreenDrawListener createListener() {
    return new MinicapDrawListener(this);
  }

  @Override
  public void setScreenParams(final int quality, final int rateMSec) {
    withClient(client -> client.isAccepted(callback, rateMSec));
    setQuality(quality);
    timeout = rateMSec;
  }

  @Override
  public synchronized void setRefreshRate(final int rateMSec) {
    // The new listener goes to isAccepted before the old one is passed to accepts, as release
    // does, and only then is callback replaced.
    final ScreenDrawListener newCallback = createListener();
    withClient(client -> client.isAccepted(newCallback, rateMSec));
    withClient(client -> client.accepts(callback));
    callback = newCallback;
    timeout = rateMSec;
  }
  @Override
  public void setQuality(final int mseconds) {
    withClient(client -> client.isReady(mseconds));
  }

  @Override
  public BufferedImage getScreenImage() {
    ScreenDraw draw;
    BufferedImage image = null;
    // Example: with timeout 500 the loop checks lastDraw about every 50 ms for up to 500 ms; if no
    // draw with a new index arrives, it still decodes the last draw seen, which may be one already
    // returned.
    final long timeout = System.currentTimeMillis() + this.timeout;
    try {
      do {
        draw = lastDraw.get();
        int index;
        // getAndSet runs only for a non-null draw, and lastIndex records every index checked, so a
        // frame already returned is not treated as new again.
        if ((null != draw) && ((index = draw.getIndex()) != lastIndex.getAndSet(index))) {
          break;
        }
        ThreadWaits.sleep(this.timeout / 10);
      } while (System.currentTimeMillis() < timeout);
      if (null != draw) {
        image = ScreenSession.decodeImage(draw, true);
      }
    } catch (final Exception e1) {
      // After release, decode failures are not logged; in both cases the method returns null.
      if (!released.get()) {
        log.error("Could not decompress a JPEG byte-buffer", e1);
      }
    }
    return image;
  }

  @Override
  public void release() {
    released.set(true);
    // Lookup only, so release never creates a session just to detach the listener.
    final DeviceController client = getOrCreateClient(false);
    if (client != null) {
      client.accepts(callback);
    }
  }

  @Override
  public boolean isAlive() {
    // Reflects only whether the last session lookup succeeded; the released flag is not consulted.
    return clientState.equals(MinicapClientState.CREATED_A_MINICAP_CLIENT);
  }

  private <R> R withClient(Function<DeviceController, R> function) {
    final DeviceController client = getOrCreateClient(true);
    if (client != null) {
      return function.apply(client);
    }
    final String err = "Could not get or create minicap for device#" + deviceSerial
        + " to fulfill an operation";
    log.error(err);
    throw new InternalException(new NullPointerException(err), err,
        InternalException.DEVICE_INTERACTION);
  }

  /**
   * With create true the session comes from createSession, otherwise only from getSession. A null
   * result on the first create attempt moves the state to
   * DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT, after which this returns null without asking
   * DeviceSessions; a null after an earlier success leaves the state unchanged.
   */
  private DeviceController getOrCreateClient(boolean create) {
    DeviceController client = null;

    if (clientState != MinicapClientState.DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT) {
      minicapManager = DeviceSessions.getInstance();
      client = create ? minicapManager.createSession(deviceSerial, deviceManager, device)
          : minicapManager.getSession(deviceSerial);
      if (client == null) {
        if (create && clientState == MinicapClientState.NEVER_ATTEMPTED_TO_CREATE_MINICAP_CLIENT) {
          clientState = MinicapClientState.DONT_EVER_ATTEMPT_TO_CREATE_MINICAP_CLIENT;
        }
      } else {
        clientState = MinicapClientState.CREATED_A_MINICAP_CLIENT;
      }
    }
    return client;
  }

  @Override
  public void onDeviceEvent(ScreenMode screenMode) {
    // Only logs; screen modes have no effect on this stream.
    if(screenMode == ScreenMode.RATE_500 || screenMode == ScreenMode.RATE_3000)
      log.trace("MinicapClientProxy.setScreenMode() is not yet implemented");
    else
        log.warn("MinicapClientProxy.setScreenMode(" + screenMode +") is not supported");
  }
}
