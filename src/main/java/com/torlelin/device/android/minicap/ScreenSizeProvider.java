/*
 * Contract for supplying a screen size string and adding or removing PortChangeListener callbacks.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.PortChangeListener;

interface ScreenSizeProvider {

  void addListener(final PortChangeListener listener);

  void removeListener(PortChangeListener listener);

  String getScreenSize();
}
