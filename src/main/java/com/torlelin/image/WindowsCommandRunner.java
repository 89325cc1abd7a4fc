package com.torlelin.image;

import com.torlelin.image.agent.WebServerAgent;
import com.torlelin.imagestudio.ErrorLogger;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.logging.Log4jConfigurator;
import com.torlelin.settings.ProductSettings;
import com.torlelin.utils.Platform2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class WindowsCommandRunner
  extends CommandRunner
{
  /**
   * On non-macOS hosts, copies the bundled winOperations.exe and its config into the config
   * directory each time a runner is built, overwriting earlier copies. An IOException, or a
   * helper that is not bundled (no resource), is only logged, so a missing executable shows up
   * later, when execute runs.
   */
  public WindowsCommandRunner()
  {
    File execFile = new File(getExecutablePath());
    File execFileConfig = new File(getConfigPath());
    if (Platform2.isNotOsx())
    {
      try
      {
        InputStream stream = WebServerAgent.class.getResourceAsStream("winOperations.exe");
        if (stream == null)
          throw new java.io.FileNotFoundException("winOperations.exe is not bundled");
        FileUtils.saveInputStreamToFile(stream, execFile);
        InputStream configStream = WebServerAgent.class.getResourceAsStream("winOperations.exe.config");
        FileUtils.saveInputStreamToFile(configStream, execFileConfig);
      }
      catch (IOException e)
      {
        ErrorLogger.getInstance().logError(e);
      }
    }
  }
  
  @Override
  public String getExecutablePath()
  {
    // Uses a backslash separator, so the path is Windows-shaped whatever the host.
    return ProductSettings.getConfigFile().getAbsolutePath() + "\\" + "winOperations.exe";
  }
  
  public String getConfigPath()
  {
    return ProductSettings.getConfigFile().getAbsolutePath() + "\\" + "winOperations.exe.config";
  }
  
  @Override
  public Process execute(String... args)
  {
    Process p = null;
    // Joined string is used only for the debug log; exec receives the args array, so arguments
    // with spaces are not re-split.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < args.length; i++)
    {
      if (i != 0) {
        sb.append(" ");
      }
      sb.append(args[i]);
    }
    Log4jConfigurator.getLogger(getClass()).debug("Send command: " + sb.toString());
    
    Object env = null;
    File dir = null;
    
    // Copies the current environment into "KEY=VALUE" strings for exec, in the map's iteration
    // order.
    Map<String, String> envMap = new HashMap(System.getenv());
    String[] envp = new String[envMap.size()];
    int n = 0;
    for (String key : envMap.keySet())
    {
      envp[n] = (key + "=" + envMap.get(key));
      n++;
    }
    try
    {
      // Working directory is the config location, the same place the executable was copied to.
      dir = ProductSettings.getConfigFile();
      p = Runtime.getRuntime().exec(args, envp, dir);
    }
    catch (Throwable thrown)
    {
      // Checked exceptions such as IOException pass out unwrapped even though execute declares
      // none; callers catching only RuntimeException will miss them.
      throw sneakyThrow(thrown);
    }
    return p;
  }
  
  // Rethrows any throwable, checked or not, without wrapping it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
