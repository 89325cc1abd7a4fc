/*
 * Listener for the retry state of a device set-up: it sleeps one rotation-request interval, then
 * requests another SET_UP. It moves the device to FAILED_TO_CREATE instead when that wait would
 * pass the set-up task's deadline or the manager has stopped running.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.ThreadWaits;

class RetryHandler implements StateListener {

  private int attempts;

  final SetUpTask parent;

  RetryHandler(final SetUpTask parent) {
    this.parent = parent;
  }

  @Override
  public void process(final String serial, final int count) {
    attempts = count;
    final long threshold = parent.config.getRotationRequest().toMillis();
    final long deadline = System.currentTimeMillis() + threshold;
    if (!hasTimeLeft(deadline)) {
      giveUp(serial);
      return;
    }
    ThreadWaits.sleep(threshold);
    if (hasTimeLeft(deadline)) {
      parent.registry.stateMachine.requestTransit(DeviceState.SET_UP, count + 1, serial);
    } else {
      giveUp(serial);
    }
  }

  /**
   * Example: task deadline 10000, now 9500, threshold 1000 gives 10500, which is not before 10000,
   * so it gives up without sleeping.
   */
  private boolean hasTimeLeft(final long newDeadline) {
    return newDeadline < parent.deadline && parent.registry.running.get();
  }

  private void giveUp(final String serial) {
    MinicapManager.LOG.debugLazy(() -> "Even after a few retries during " +
        parent.config.getEncodeRequest().toMillis() + ", no minicap client could be created for #" + serial);
    parent.registry.stateMachine.requestTransit(DeviceState.FAILED_TO_CREATE, attempts + 1, serial);
  }
}
