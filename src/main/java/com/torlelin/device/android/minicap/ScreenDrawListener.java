/*
 * Receives numbered screen draws and notice that drawing was reset.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ScreenDraw;

public interface ScreenDrawListener {

	void onScreenDraw(int drawIndex, ScreenDraw screenDraw);

	void onDrawReset();
}
