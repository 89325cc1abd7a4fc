/*
 * Captures the current scene from a project provider: its screenshot, platform, dump selector and
 * the absolute path of its file, all fixed at construction.
 */
package com.torlelin.image;

import com.torlelin.image.locator.DumpSelector;
import com.torlelin.imagestudio.model.DeviceType;
import com.torlelin.imagestudio.model.SceneInfo;

import java.awt.image.BufferedImage;

public class ImageContext {
	
	private final BufferedImage image;
	private final DeviceType platform;
	private final DumpSelector originator;
	private final String imagePath;
	
	public ImageContext(ProjectProvider provider) {
		SceneInfo s = provider.getModel();
		// The scene's dump object must be a DumpSelector; any other type makes construction fail
		// with ClassCastException.
		originator = (DumpSelector) s.getDumpObject();
		platform = s.getOriginator();
		image = s.getImage();
		imagePath = s.getFile().getAbsolutePath();
	}
	
	public BufferedImage getImage() {
		return image;
	}
	
	public DeviceType getPlatform() {
		return platform;
	}
	
	public DumpSelector getOriginator() {
		return originator;
	}
	
	public String getImagePath() {
		return imagePath;
	}
}
