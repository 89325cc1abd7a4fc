/*
 * Progress monitor for sync file pulls that ignores every progress callback and always reports not
 * cancelled, so a pull is never stopped from here; it keeps its grabber in a field that none of
 * its methods read.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.MySyncService;

class NullSyncMonitor implements MySyncService.ISyncProgressMonitor {
        final AdbScreenGrabber owner;
        NullSyncMonitor(AdbScreenGrabber owner) {
            this.owner = owner;
        }

        @Override
        public void advance(int work) {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void start(int totalWork) {
        }

        @Override
        public void startSubTask(String name) {

        }

        @Override
        public void stop() {

        }
    }
