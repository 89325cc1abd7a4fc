/*
 * Kills leftover minicap processes on a device through adb, as the task that the manager's
 * findProcesses submits. When the manager has no pending kills for the serial, it runs a helper
 * script under adb shell to list matching processes and kills each pid parsed from the output.
 * Otherwise it kills only the recorded pending pids. The returned reference holds the ps output, a
 * TIMEOUT status, an exception, or null when every pending kill succeeded, so callers must check
 * its type.
 */
package com.torlelin.device.android.minicap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

import com.torlelin.utils.ExitStatus;
import com.torlelin.utils.ProcessHandle;
import com.torlelin.utils.OutputMode;
import com.torlelin.utils.Result;
import com.torlelin.utils.concurrent.Duration;

class PsTask implements Callable {

  final String serial;
  final String processName;
  final Duration timeout;
  final MinicapManager registry;

  PsTask(final MinicapManager registry,
      final String serial, final String processName, final Duration timeout) {
    this.registry = registry;
    this.serial = serial;
    this.processName = processName;
    this.timeout = timeout;
  }

  public AtomicReference<Object> killMatchingProcesses() {
    final AtomicReference<Object> result = new AtomicReference<>();
    String matched;
    MinicapManager.logStage("killMinicaps#1");
    // Processes are found by listing only when no pids are recorded for this serial; recorded pids
    // are killed directly instead.
    if (registry.pendingKills.isEmpty(serial)) {
      final List<String> cmd = new ArrayList<>(7);
      cmd.add(MinicapManager.adb.getAdbPath());
      cmd.add("-s");
      cmd.add(serial);
      cmd.add("shell");
      cmd.add("source");
      cmd.add("/data/local/tmp/minicap-devel/psgrep.sh");
      cmd.add("/data/local/tmp/minicap-devel/" + processName);

      final ProcessBuilder gripMinicap = new ProcessBuilder(cmd);
      try {
        final ProcessHandle handle = new ProcessHandle();
        MinicapManager.adb.startProcess(gripMinicap, OutputMode.STDOUT, handle);
        final Result outcome =
            handle.waitForResult(Duration.of(100L), timeout);
        MinicapManager.logStage("killMinicaps#2");
        // END_OF_OUTPUT means the script finished within the timeout. Its output is stored before
        // any kill, so later kill failures in this branch leave the result as the output.
        if (outcome.getStatus() == ExitStatus.END_OF_OUTPUT) {
          result.set(matched = outcome.result.toString());
          if (matched.contains(processName)) {
            final Matcher matcher = OutputPattern.GREP_MINICAP.getPattern().matcher(matched);
            String pid;
            // Each pattern match gives a pid in group 1; the loop stops at the first failed find
            // or at a match whose group 1 is null.
            while (matcher.find() && (pid = matcher.group(1)) != null) {
              MinicapManager.logStage("killMinicaps#3");
              killPidByString(pid, result);
            }
          }
        } else if (outcome.getStatus() == ExitStatus.TIMEOUT) {
          MinicapManager.LOG.reportLazy(() -> "ps on device " + serial + " has not finished within " + timeout);
          result.set(ExitStatus.TIMEOUT);
        } else {
          // Any other status carries an exception as its result; rethrowing it lets the catch
          // below log it and store it.
          throw (Exception)outcome.result;
        }
      } catch (IOException e) {
        MinicapManager.LOG.errorLazy(
            () -> "Failed to execute ps on device " + serial, e);
        result.set(e);
      } catch (Exception e) {
        MinicapManager.LOG.errorLazy(
            () -> "Unknown exception while executing ps on device " + serial, e);
        result.set(e);
      }
    } else {
      // An entry is removed only when its kill returned no exception, so pids that failed stay
      // recorded for a later attempt; the Boolean part is not read here.
      for (final Pair<Integer, Boolean> info : registry.pendingKills.getValues(serial)) {
        final Object success = killPid(info.getKey(), result);
        if (success == null) {
          registry.pendingKills.remove(serial, info);
        }
      }
    }
    MinicapManager.logStage("killMinicaps#end");

    return result;
  }

  private Object killPid(final int pid, final AtomicReference<Object> failure) {
    return killPidByString(Integer.toString(pid), failure);
  }

  private Object killPidByString(final String pid, final AtomicReference<Object> reference) {
    final Exception exception = registry.killProcess(pid, serial, timeout, "minicap");
    // compareAndSet keeps only the first failure and never replaces a value already set, such as
    // ps output.
    if (reference != null && exception != null) {
      reference.compareAndSet(null, exception);
    }
    MinicapManager.logStage("killMinicaps#4");

    return exception;
  }

  @Override
  public Object call() {
    return killMatchingProcesses();
  }
}
