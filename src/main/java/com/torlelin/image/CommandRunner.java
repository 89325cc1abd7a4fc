/*
 * Abstract base that names an external executable and launches it with arguments.
 */
package com.torlelin.image;

public abstract class CommandRunner
{
  public CommandRunner() {}
  
  public abstract String getExecutablePath();
  
  public abstract Process execute(String... args);
}
