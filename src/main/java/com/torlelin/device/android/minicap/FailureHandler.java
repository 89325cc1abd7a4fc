/*
 * Listener for a failed set-up: it logs a warning, then asks the state machine to move the device
 * to UNKNOWN_DEVICE with one more attempt counted.
 */
package com.torlelin.device.android.minicap;

class FailureHandler implements StateListener {

  final SetUpTask parent;

  FailureHandler(final SetUpTask parent) {
    this.parent = parent;
  }

  @Override
  public void process(final String serial, final int count) {
    MinicapManager.LOG.warnLazy(() -> "Failed to create a minicap client for device #" + serial);
    parent.registry.stateMachine.requestTransit(DeviceState.UNKNOWN_DEVICE, count + 1, serial);
  }
}
