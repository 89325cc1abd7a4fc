/*
 * Runs forever as a standalone poller. Every few seconds it checks the Windows temp directory for
 * a batch script, runs it through InstrumentationUtils, logs its output and then deletes it. The
 * script path comes from getScriptFile, so whatever places a script there must use the same name
 * and temp directory.
 */
package com.torlelin.device.wp;

import com.torlelin.device.instrumentation.android.InstrumentationUtils;
import com.torlelin.device.instrumentation.android.InstrumentationResult;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.ThreadWaits;

import java.io.File;

import org.apache.log4j.Logger;

public class WPCodedUITestExecutor
{
  private static Logger log = Logger.getLogger(WPCodedUITestExecutor.class);
  public static String scriptFileName = "__run_coded_ui_test.bat";
  /**
   * Sleep between polls in milliseconds, applied at the start of every iteration before the file
   * check.
   */
  static int pollIntervalMs = 3000;

  public static File getScriptFile()
  {
    return new File(TempFileManager.getInstance().getWindowsTempDir(), scriptFileName);
  }

  public static void main(String[] args)
  {
    File file = getScriptFile();

    int iter = 0;
    while (true) {
      iter++;
      System.out.println("Iteration: " + iter);
      try {
        ThreadWaits.sleep(pollIntervalMs);

        System.out.println("Looking for file: " + file.getAbsolutePath());
        if (file.exists()) {
          System.out.println("Script file was found: " + file.getAbsolutePath());
          log.info("Run coded ui script file was f ound: " + file.getAbsolutePath());
          InstrumentationResult scriptResult = InstrumentationUtils.runCommand(file.getParentFile(), 15000L, new String[] { file.getAbsolutePath() });
          log.info("Run coded ui script was executed: " + file.getAbsolutePath());
          log.info("Coded UI Execution script output: " + scriptResult.result);
          System.out.println("Coded UI Execution script output: " + scriptResult.result);
          // The continue still runs the finally block, so the script just executed is deleted
          // before the next poll.
          continue;
        }
      }
      catch (Exception e) {
        // Errors are only logged and the loop keeps going. The finally block still deletes the
        // script, so a failing script is not rerun.
        log.error("Cannot run coded UI test", e);
      } finally {
        // the script is run at most once; remove it so the next poll waits for a new one
        if ((file != null) && (file.exists())) {
          file.delete();
          System.out.println("Run coded ui script was deleted: " + file.getAbsolutePath());
          log.info("Run coded ui script was deleted: " + file.getAbsolutePath());
        }
      }
    }
  }
}
