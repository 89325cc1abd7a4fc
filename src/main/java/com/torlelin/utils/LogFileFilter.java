package com.torlelin.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the timestamped log files of one appender: prefix, a dash, the time, ".log".
 */
class LogFileFilter implements FilenameFilter {
  final STRollingFileAppender appender;
  final String prefix;

  LogFileFilter(STRollingFileAppender appender, String prefix) {
    this.appender = appender;
    this.prefix = prefix;
  }

  @Override
  public boolean accept(File dir, String name) {
    // Only the prefix, the dash and LOG_POSTFIX are checked. The part between them is not looked
    // at.
    return name.startsWith(prefix + "-") && name.endsWith(STRollingFileAppender.LOG_POSTFIX);
  }
}
