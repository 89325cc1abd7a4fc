/*
 * Plays an audio file on the device. Only the file-name part of the path is kept for display and
 * messages. A failure is logged, reported to the user and returned as false.
 */
package com.torlelin.image.deviceactions.actions;

import com.torlelin.device.Device;
import com.torlelin.utils.Reporter;

import java.nio.file.Paths;

public class PlayAudioAction extends DeviceActionBase {
	
	private String filePath;
	private String fileName;
	
	public PlayAudioAction(Device device, String filePath) {
		super(device);
		this.filePath = filePath;
		// E.g. the path sounds/beep.wav is shown as beep.wav.
		this.fileName = Paths.get(filePath).getFileName().toString();
		setType(DeviceActionType.PlayAudio);
	}
	
	protected boolean performAction() {
		try {
			getDevice().startAudioPlay(filePath);
			return true;
		} catch (Exception e) {
			_log.warn("Failed to play audio file " + fileName + " on the device.",e);
			Reporter.getDelegate().reportError("Failed to play audio file " + fileName + " on the device.", "Play Audio");
		}
		
		return false;
	}
	
	public String describe() {
		return "Play Audio:  " + fileName;
	}
	

	
}
