/*
 * Cancel action for the video generation progress dialog; performing it calls abort on the
 * Recorder that VideoGenerateWorker is stopping.
 */
package com.torlelin.image.report;

import com.torlelin.device.Recorder;

import imagestudio.actions.ActionRecorder;

import java.awt.event.ActionEvent;

class VideoAbortAction extends ActionRecorder {
    final Recorder videoBuilder;
    final ReportToolBar owner;

    VideoAbortAction(ReportToolBar owner, String name, String command, Recorder videoBuilder) {
        super(name, command);
        this.owner = owner;
        this.videoBuilder = videoBuilder;
    }

    @Override
    public void performAction(ActionEvent ae) {
        this.videoBuilder.abort();
    }
}
