/*
 * Holds everything needed to build one minicap client. When the state machine runs it, it sets
 * per-device listeners for SET_UP, RETRY_TO_SET_UP and FAILED_TO_CREATE, then requests SET_UP. The
 * SET_UP listener calls the manager's setUpWithRetry, while the retry and failure handlers read
 * this task's config, deadline and registry.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;

import com.torlelin.device.DeviceLogger;

class SetUpTask implements RevisionRunnable {

  final String serial;
  final DeviceLogger logger;
  final ScreenConfig config;
  final IDevice androidDevice;
  final MinicapSession previousClient;
  final long deadline;
  final MinicapManager registry;

  SetUpTask(final MinicapManager registry, final String serial, final DeviceLogger logger, final ScreenConfig config,
      final IDevice androidDevice, final MinicapSession previousClient, final long deadline) {
    this.registry = registry;
    this.serial = serial;
    this.logger = logger;
    this.config = config;
    this.androidDevice = androidDevice;
    this.previousClient = previousClient;
    this.deadline = deadline;
  }

  @Override
  public void run(final int count) {
    // Locking on the manager serializes set-ups; if a session already exists, the listeners are
    // left untouched and no transition is requested.
    synchronized (registry) {
      if (registry.getSession(serial) != null) {
        return;
      }
      DeviceState.SET_UP.setListener(serial,
          (deviceSerial, attempt) -> registry.setUpWithRetry(deviceSerial, logger, config,
              androidDevice, previousClient, attempt));
      DeviceState.RETRY_TO_SET_UP.setListener(serial, new RetryHandler(this));
      DeviceState.FAILED_TO_CREATE.setListener(serial, new FailureHandler(this));
      // The listeners are set before this request so they are in place for the transition; count +
      // 1 records the new attempt.
      registry.stateMachine.requestTransit(DeviceState.SET_UP, count + 1, serial);
    }
  }
}
