package com.torlelin.imagestudio;

import java.util.Locale;

/**
 * Builds a LogEntry from the fields of a parsed log line. The fields stay set after build, so one
 * builder carries the state of the last line into the next.
 */
public class LogEntryBuilder {
  private String time;
  private String host;
  private String process;
  private String pid;
  private String level;
  private String tag;
  private String message;
  /**
   * Info (4) until a level is seen. It is also the result for unknown levels.
   */
  private int severity = 4;

  public static LogEntryBuilder create() {
    return new LogEntryBuilder();
  }

  public LogEntryBuilder time(String time) {
    this.time = time;
    return this;
  }

  public LogEntryBuilder timestamp(String timestamp) {
    return time(timestamp);
  }

  public LogEntryBuilder host(String host) {
    this.host = host;
    return this;
  }

  public LogEntryBuilder process(String process) {
    this.process = process;
    return this;
  }

  public LogEntryBuilder pid(String pid) {
    this.pid = pid;
    return this;
  }

  public LogEntryBuilder processId(String processId) {
    return pid(processId);
  }

  public LogEntryBuilder tag(String tag) {
    this.tag = tag;
    return this;
  }

  public LogEntryBuilder message(String message) {
    this.message = message;
    return this;
  }

  /**
   * A level such as "Warning", "<Error>" or "E" also sets the severity.
   */
  public LogEntryBuilder level(String level) {
    this.level = level;
    this.severity = toSeverity(level);
    return this;
  }

  public LogEntryBuilder messageType(String messageType) {
    return level(messageType);
  }

  /** The severity of the last level seen. */
  public int getState() {
    return severity;
  }

  public LogEntry build() {
    StringBuilder sb = new StringBuilder();
    append(sb, time, "");
    append(sb, host, " ");
    append(sb, process, " ");
    if (pid != null) {
      // No separator goes before the pid, e.g. "app[42]".
      sb.append('[').append(pid).append(']');
    }
    if (level != null) {
      // Brackets are stripped and then added back, so "Error" and "<Error>" both print "<Error>".
      sb.append(" <").append(level.replaceAll("[<>]", "")).append('>');
    }
    append(sb, tag, " ");
    sb.append(": ").append(message == null ? "" : message);
    // For example, 10:00:01, dev, app, 42, <Error>, net and timeout give "10:00:01 dev app[42]
    // <Error> net: timeout".
    return new LogEntry(sb.toString().trim(), severity);
  }

  private static void append(StringBuilder sb, String value, String separator) {
    if (value != null && !value.isEmpty()) {
      sb.append(sb.length() > 0 ? separator : "").append(value);
    }
  }

  private static int toSeverity(String level) {
    // A null or blank level maps to info. Brackets and case are ignored.
    String l = level == null ? "" : level.replaceAll("[<>]", "").trim().toLowerCase(Locale.ROOT);
    if (l.startsWith("v")) {
      return 2;
    } else if (l.startsWith("d") && !l.startsWith("default")) {
      return 3;
    } else if (l.startsWith("w")) {
      return 5;
    } else if (l.startsWith("e")) {
      return 6;
    } else if (l.startsWith("f") || l.startsWith("a") || l.startsWith("c")) {
      return 7;
    }
    return 4;
  }
}
