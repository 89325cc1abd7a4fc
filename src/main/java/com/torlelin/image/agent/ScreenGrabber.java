package com.torlelin.image.agent;

import com.torlelin.device.screen.Frame2;
import com.torlelin.image.DeviceDriver;
import com.torlelin.utils.ThreadWaits;

import java.util.Map;

/**
 * After a command that changes the screen, the screen is grabbed again when the next command
 * starts (not before the deadline) and its image is added to the earlier command's result map as
 * "postOutFile".
 */
class ScreenGrabber {
    private final long deadline;
    private final DeviceDriver driver;
    /**
     * The earlier command's map, already handed back; the later grab adds "postOutFile" to it.
     */
    private final Map<String, Object> resultMap;
    private final ImageRenderer renderer;

    ScreenGrabber(long deadline, DeviceDriver driver, Map<String, Object> resultMap, ImageRenderer renderer) {
        this.deadline = deadline;
        this.driver = driver;
        this.resultMap = resultMap;
        this.renderer = renderer;
    }

    DeviceDriver getDriver() {
        return driver;
    }

    void finish() {
        // Sleeps only for the time left until the deadline; once past it, returns at once.
        long left = deadline - System.currentTimeMillis();
        if (left > 0) {
            ThreadWaits.sleep(left);
        }
    }

    void processScreen(Frame2 frame, Controller controller) {
        // Without a frame or a renderer, nothing is added to the earlier result map.
        if (frame != null && renderer != null) {
            controller.saveImage(frame, renderer, resultMap, "postOutFile", true);
        }
    }
}
