/*
 * Connects a minicap session to its MinicapClientProxy: each drawn frame replaces the proxy's
 * lastDraw, and a draw reset makes the proxy swap in a fresh listener at its current interval.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.android.ScreenDraw;
import com.torlelin.device.android.minicap.ScreenDrawListener;
import com.torlelin.device.android.minicap.TimeFormatter;

/**
 * Handler for new frames availability
 */
class MinicapDrawListener implements ScreenDrawListener {

  final MinicapClientProxy owner;

  MinicapDrawListener(final MinicapClientProxy owner) {
    this.owner = owner;
    // Creation time, used only by toString to tell listeners apart.
    name = "(Created@ " + TimeFormatter.now() + ')';
  }

  private final String name;

  @Override
  public void onScreenDraw(int sessionIndex,
                           ScreenDraw screenDraw) {
    this.owner.lastDraw.set(screenDraw);

  }

  @Override
  public void onDrawReset() {
    this.owner.setRefreshRate((int) this.owner.timeout);
  }

  @Override
  public String toString() {
    return name;
  }
}
