package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

import com.torlelin.device.DeviceLogger;
import com.torlelin.logging.LambdaLogger;
import com.torlelin.logging.assertions.Assertions;
import com.torlelin.utils.MultiMap;
import com.torlelin.utils.LockedValue;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.StringHelper;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.concurrent.TaskExecutor;

/**
 * Tracks one minicap client per device serial and drives client creation through the device state
 * machine; as a Runnable it stops every registered client, which reset() uses.
 */
class MinicapManager implements SessionManager, Runnable {

  static final LambdaLogger LOG = LambdaLogger.getLogger(MinicapManager.class);
  static final ProcessRunner adb = ProcessRunner.getInstance();

  /**
   * Copies the values under the lock so callers can iterate without holding it.
   */
  private static final Function<Map<String, MinicapClient>, Object[]> valuesToArray =
      map -> map.values().toArray();

  /**
   * Only touched through lockedClients, except inside unregisterClient, which holds its write lock
   * explicitly.
   */
  private final Map<String, MinicapClient> clients = new HashMap<>();
  private final LockedValue<Map<String, MinicapClient>> lockedClients = new LockedValue<>(clients);

  final Set<MinicapClient> instances =
      Collections.synchronizedSet(new HashSet<>());
  /**
   * Per serial, pids (with the bash flag) left to kill; while any exist, the ps scan is skipped
   * and these pids are killed instead.
   */
  final MultiMap<String, Pair<Integer, Boolean>> pendingKills =
      MultiMap.create(HashSet::new);
  final AtomicBoolean running = new AtomicBoolean(true);
  final DeviceStateManager stateMachine = DeviceStateManager.getInstance();

  /**
   * The watchdog first runs one client timeout after construction, then repeats with that same
   * delay.
   */
  MinicapManager() {
    final WatchdogTask task = new WatchdogTask(this);
    TaskExecutor.getInstance().scheduleWithFixedDelay("MinicapClient watchdog", task,
        MinicapClient.timeout.toMillis(), MinicapClient.timeout.toMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public synchronized void reset() {
    // Cleared first so that setUpWithRetry stops creating clients and RetryHandler gives up while
    // stopping is in progress.
    running.set(false);

    final String message = this.getClass().getSimpleName() + ".perish() ";
    LOG.debugLazy(() -> message + "has started");
    // Runs run() on the executor and waits at most 20 seconds; on timeout the stop keeps running
    // in the background and reset returns.
    final Future<?> future = TaskExecutor.getInstance().submit("Minicap perish", this);
    final long timeout = 20;
    try {
      future.get(timeout, TimeUnit.SECONDS);
      LOG.debugLazy(() -> message + "has finished");
    } catch (InterruptedException e) {
      LOG.errorLazy(() -> message + " has been interrupeted", e);
    } catch (ExecutionException e) {
      LOG.errorLazy(() -> message + " has ended up with an error", e);
    } catch (TimeoutException e) {
      LOG.errorLazy(() -> message + " has not finished in " + timeout + "sec", e);
    }
  }

  @Override
  public void run() {
    // The snapshot lets stopWithState run outside the registry lock.
    final Object[] array = lockedClients.apply(valuesToArray);
    if (array != null && array.length > 0) {
      for (Object obj : array) {
        // A failure on one client is logged so the remaining clients are still stopped.
        try {
          ((MinicapClient) obj).stopWithState(DeviceState.TERMINATED);
        } catch (Throwable t) {
          LOG.errorLazy(() -> "An error occurred while stopping client", t);
        }
      }
    }
  }

  /**
   * Retrieve the session registered to control the device identified by {@code serial} or
   * {@code null} if there's no ready to serve session.
   *
   * @param serial The unique identifier of the device.
   * @return The minicap client registered for the device, or {@code null} if there is none.
   */
  @Override
  public DeviceController getSession(final String serial) {
    // getState takes a read on the state machine that must be released by endRead in the finally
    // block.
    final DeviceState state = stateMachine.getState(serial);
    try {
      final DeviceController controller = lockedClients.applyWith(Map::get, serial);
      if (controller == null) {
        // Registry and state must agree: RUNNING needs a registered client, and the listed idle or
        // failed states must not have one. A mismatch is only reported and the controller is still
        // returned.
        Assertions.check(state != DeviceState.RUNNING,
            () -> "Registry contains no minicap client for device #" + serial
                + ", while it is in state RUNNING", LOG);
      } else {
        Assertions.check(!StringHelper.isOneOf(state, DeviceState.STOPPED,
                DeviceState.SET_UP, DeviceState.RETRY_TO_SET_UP, DeviceState.START_CREATING,
                DeviceState.UNKNOWN_DEVICE, DeviceState.RESTART_CREATING,
                DeviceState.ALMOST_STOPPED, DeviceState.FAILED_TO_CREATE, DeviceState.TERMINATED),
            () -> "Registry contains a minicap client for device #" + serial
                + ", while it is in state " + state, LOG);
      }

      return controller;
    } finally {
      stateMachine.endRead(serial);
    }
  }

  /**
   * Create a minicap client to control an android device with {@code androidDevice} and an entire
   * set of settings described by {@code config}.
   *
   * @param serial The unique identifier of the device.
   * @param log The debug message consumer attached by the device specified by {@code serial}.
   * @param config The settings describing the desired properties of the feed which is supposed to
   * be provided by {@code minicap}
   * @param androidDevice The representation of {@code serial} by ddmlib.
   * @return The new minicap client to control the device identified by {@code serial} or {@code
   * null} if the attempt has failed.
   */
  @Override
  public DeviceController createSession(final String serial, final DeviceLogger log,
      final ScreenConfig config, final IDevice androidDevice) {
    return startClient(serial, log, config, androidDevice, null);
  }

  /**
   * Create a minicap client to control an android device with {@code androidDevice}, replacing
   * {@code oldClient}, with an entire set of settings described by {@code config}.
   *
   * @param serial The unique identifier of the device.
   * @param log The debug message consumer attached by the device specified by {@code serial}.
   * @param config The settings describing the desired properties of the feed which is supposed
   * to be provided by {@code minicap}
   * @param androidDevice The representation of {@code serial} by ddmlib.
   * @param oldClient The minicap client, which was controlling the device, before this new one.
   * @return The new minicap client to control the device identified by {@code serial} or {@code
   * null} if the attempt has failed.
   */
  final DeviceController startClient(final String serial, final DeviceLogger log,
      final ScreenConfig config, final IDevice androidDevice, final MinicapSession oldClient) {
    // Wait until the device leaves any stopping or restarting state.
    if (oldClient == null) {
      // A fresh start also waits out ALMOST_STOPPED; a replacement may proceed from it, since the
      // old client may be the one in that state.
      stateMachine.waitForStateExcept(serial,
          DeviceState.TO_STOP, DeviceState.TO_RESTART, DeviceState.RESTART_CREATING,
          DeviceState.ALMOST_STOPPED);
    } else {
      stateMachine.waitForStateExcept(serial,
          DeviceState.TO_STOP, DeviceState.TO_RESTART, DeviceState.RESTART_CREATING);
    }

    // Reuse a client that is already registered.
    final DeviceController controller = getSession(serial);
    if (controller != null) {
      return controller;
    }

    // Overall budget for all set-up retries, for example encodeRequest of 30000 ms gives a
    // deadline 30 seconds from now; RetryHandler checks it.
    final long deadline =
        System.currentTimeMillis() + config.getEncodeRequest().toMillis();
    final DeviceState createState =
        oldClient == null ? DeviceState.START_CREATING : DeviceState.RESTART_CREATING;
    final SetUpTask setUpCode =
        new SetUpTask(this, serial, log, config, androidDevice, oldClient, deadline);
    // ILLEGAL means another transition is underway, so whatever is registered now, possibly null,
    // is returned.
    if (stateMachine.requestTransit(createState, -2, serial, setUpCode).kind
        == TransitResult.ILLEGAL) {
      return getSession(serial);
    }

    // Blocks until set-up succeeds or the retries are exhausted.
    final DeviceState state = stateMachine.waitForState(serial,
        DeviceState.FAILED_TO_CREATE, DeviceState.RUNNING);
    if (state != DeviceState.RUNNING) {
      return null;
    }

    final DeviceController actualClient = getSession(serial);
    LOG.debug("Minicap of #", serial, " which has recently started running is ", actualClient);
    return actualClient;
  }

  /**
   * Create a new minicap client or a replacement for {@code oldClient}, unless this manager is
   * shutting down, in which case another retry is requested.
   *
   * @param serial The unique identifier of the device.
   * @param log The debug message consumer attached by the device specified by {@code serial}.
   * @param config The settings describing the desired properties of the feed which is supposed
   * to be provided by {@code minicap}
   * @param androidDevice The representation of {@code serial} by ddmlib.
   * @param oldClient The minicap client, which was controlling the device, before this new one.
   * @param retryCount The number of occasions where this operation was requested for.
   */
  final void setUpWithRetry(final String serial, final DeviceLogger log,
      final ScreenConfig config, final IDevice androidDevice,
      final MinicapSession oldClient, final int retryCount) {
    if (running.get()) {
      createClient(serial, log, config, androidDevice, oldClient, retryCount);
    } else {
      // While shutting down, no client is started; the attempt counter still advances through a
      // retry.
      stateMachine.requestTransit(DeviceState.RETRY_TO_SET_UP, retryCount + 1, serial);
    }
  }

  /**
   * Register a new instance of {@code MinicapClient} for the device specified by {@code serial}.
   *
   * @param serial The unique identifier of the device.
   * @param newOne The minicap client to register.
   */
  void registerClient(final String serial, final MinicapClient newOne) {
    lockedClients.applyWithPair(Map::put, serial, newOne);
  }

  /**
   * Remove the minicap client registered for the device specified by {@code serial} if it is
   * still {@code oldOne}.
   *
   * @param serial The unique identifier of the device.
   * @param oldOne The minicap client which might or might not currently be linked to the device
   * specified by {@code serial}.
   * @param killSignal The pid of a process which is to be killed later, if positive.
   * @param killViaBash Stored along with {@code killSignal} for the pending kill.
   * @return The removed client if it was {@code oldOne}, otherwise the currently registered one.
   */
  DeviceController unregisterClient(final String serial, final DeviceController oldOne,
      final Integer killSignal, final boolean killViaBash) {
    // The write lock makes the pending kill and the conditional removal a single step against
    // concurrent registration.
    try {
      lockedClients.writeLock();

      // Unboxes killSignal, so null throws; zero or a negative value records nothing.
      if (killSignal > 0) {
        pendingKills.add(serial, Pair.of(killSignal, killViaBash));
      }

      final DeviceController lastInstance = clients.get(serial);
      // Remove only if the registered client is still the given one.
      return lastInstance == oldOne ? clients.remove(serial) : lastInstance;
    } finally {
      lockedClients.writeUnlock();
    }
  }

  /**
   * Kill the minicap processes of the device specified by {@code serial}, either the pending ones
   * or those found by ps.
   *
   * @param process The name of the process to look for.
   * @param serial The unique identifier of the device.
   * @param timeout The time limit for each adb command.
   * @return A future holding the ps output or the first error that occurred.
   */
  Future<AtomicReference<Object>> findProcesses(
      final String process, final String serial, final Duration timeout) {
    return TaskExecutor.getInstance().submit(
        "ps | grep minicap of #" + serial, new PsTask(this, serial, process, timeout));
  }

  /**
   * Sends kill -9 over adb; returns null on success, or the failure, which is also logged.
   */
  Exception killProcess(final String pid, final String serial, final Duration timeout,
      final String processName) {
    final ProcessBuilder builder =
        new ProcessBuilder(adb.getAdbPath(), "-s", serial, "shell", "kill", "-9", pid);
    final Exception exception = adb.runWithTimeout(builder, timeout);
    if (exception == null) {
      LOG.info(() -> "Previously running " + processName + " process#"
          + pid + " has been killed on on device " + serial);
    } else {
      LOG.errorLazy(() -> "Failed to kill process#" + pid + " on device " + serial,
          exception);
    }

    return exception;
  }

  /**
   * Create a minicap client to control an android device with {@code androidDevice}, replacing
   * {@code oldClient}, with an entire set of settings described by {@code config}.
   *
   * @param serial The unique identifier of the device.
   * @param log The debug message consumer attached by the device specified by {@code serial}.
   * @param config The settings describing the desired properties of the feed which is supposed
   * to be provided by {@code minicap}
   * @param androidDevice The representation of {@code serial} by ddmlib.
   * @param oldClient The minicap client, which was controlling the device, before this new one.
   * @param retryCount The number of occasions where this operation was requested for.
   * @return An instance of minicap client to control the device which is identified by {@code
   * serial}, or {@code null} if a retry was requested instead.
   */
  private MinicapClient createClient(
      final String serial, final DeviceLogger log, final ScreenConfig config,
      final IDevice androidDevice, final MinicapSession oldClient, final int retryCount) {
    MinicapClient minicap = null;

    try {
      final MinicapSetup setup = new MinicapSetup(serial, this, log, config);
      minicap = setup.startMinicap(oldClient, pendingKills, androidDevice, retryCount);
      if (minicap != null) {
        // A successful start clears all pending kills for the device.
        pendingKills.removeAll(serial);

        return minicap;
      }
    } catch (NullPointerException e) {
      LOG.errorLazy(
          () -> "Null pointer exception while setting up a minicap client for device#" + serial, e);
    }

    // Reached when startMinicap returns null or an NPE occurred.
    stateMachine.requestTransit(DeviceState.RETRY_TO_SET_UP, retryCount + 1, serial);

    return null;
  }

  static String scaleSize(final String size, final double times) {
    // Rounds to the nearest integer, for example "1080" at 0.5 gives "540"; a non-numeric size
    // throws NumberFormatException.
    return String.valueOf(Math.round(Integer.valueOf(size) * times));
  }

  static void logStage(final String message) {
    LOG.debugLazy(() -> "Stage: " + message);
  }
}
