package imagestudio;

import java.awt.Dimension;

/**
 * Told where the pointer is on a device screen (image coordinates), the size dragged so far, the
 * colour under it, whether the button is down, and the screen image's size.
 */
public interface PointerListener {

	/**
	 * x, y and rgb refer to the screen image of sourceSize.
	 */
	void onPointer(int x, int y, Dimension dragged, int rgb, boolean pressed, Dimension sourceSize);
}
