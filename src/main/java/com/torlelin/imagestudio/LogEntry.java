package com.torlelin.imagestudio;

/**
 * One line of a device log with its severity (the logcat priority scale: 2 verbose to 7 assert).
 */
public class LogEntry {
  private final String text;
  private final int severity;

  public LogEntry(String text, int severity) {
    this.text = text;
    this.severity = severity;
  }

  public static LogEntry createEmpty() {
    // Severity 0 sits below the whole logcat scale, beneath every real line.
    return new LogEntry("", 0);
  }

  public String getText() {
    return text;
  }

  public int getSeverity() {
    return severity;
  }

  @Override
  public String toString() {
    return text;
  }
}
