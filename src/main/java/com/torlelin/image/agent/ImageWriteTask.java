package com.torlelin.image.agent;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Writes one report image on the Controller's image thread pool and counts the write as done.
 */
class ImageWriteTask implements Runnable {
    private final Controller controller;
    private final File displayFile;
    private final BufferedImage image;

    ImageWriteTask(Controller controller, File displayFile, BufferedImage image) {
        this.controller = controller;
        this.displayFile = displayFile;
        this.image = image;
    }

    @Override
    public void run() {
        try {
            controller.doSaveImage(displayFile, image);
        } finally {
            // In finally so the pending-write count drops even when the save throws; otherwise it
            // would stay above the writes actually running.
            Controller.imageWritingTasks.decrementAndGet();
        }
    }
}
