/*
 * Periodic sweep, scheduled by the manager at the client timeout interval, over the manager's
 * instances set for clients that are empty or replaced. A stale idle client is stopped through
 * stopClient with finishStop, and an unused one is stopped with ALMOST_STOPPED. Both are then
 * removed from the set, while other candidates stay for a later sweep.
 */
package com.torlelin.device.android.minicap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableObject;

class WatchdogTask implements Runnable {
  final MinicapManager owner;

  WatchdogTask(final MinicapManager owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    Object[] phantoms = null;
    try {
      // The filtered set is copied into an array so that entries can be removed inside the loop;
      // if the stream throws, phantoms stays null and nothing is stopped.
      phantoms = owner.instances.stream()
          .filter(MinicapClient::isEmptyOrReplaced).toArray();
    } catch (Throwable t) {
      MinicapManager.LOG.errorLazy(
          () -> "Could not detect inactive instances of class " + MinicapClient.class.getSimpleName(),
          t);
    }
    if (!ArrayUtils.isEmpty(phantoms)) {
      for (final Object phantom : phantoms) {
        // Errors are caught for each client, so one failure does not skip the remaining clients.
        try {
          final MinicapClient c = (MinicapClient)phantom;
          if (c.isStaleAndIdle()) {
            MinicapManager.LOG.debugLazy(() -> "Phantom minicap client: " + c);
            final MutableObject request = new MutableObject(null);
            c.stopClient(() -> c.finishStop(request), request);
            owner.instances.remove(phantom);
          } else if (c.isUnused()) {
            MinicapManager.LOG.debugLazy(() -> "Inactive minicap client: " + c);
            c.stopWithState(DeviceState.ALMOST_STOPPED);
            owner.instances.remove(phantom);
          }
        } catch (Throwable t) {
          MinicapManager.LOG.errorLazy(
              () -> "Exception occurred while stopping an inactive instances of class " +
                  MinicapClient.class.getSimpleName(), t);
        }
      }
    }
  }
}
