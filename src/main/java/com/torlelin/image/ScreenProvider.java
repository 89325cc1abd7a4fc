/*
 * Source of device screen captures and of the screen's dimensions.
 */
package com.torlelin.image;

import com.torlelin.device.screen.Frame2;

import java.awt.Dimension;

public interface ScreenProvider {
	Frame2 getScreen(boolean bitmap);
	Dimension getScreenSize();

}
