package com.torlelin.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A {@link FileAppender} that writes to timestamped log files and starts a new
 * file once the current one reaches the maximum size.
 * */
public class STRollingFileAppender extends FileAppender {
  /**
   * The default maximum file size is 10MB.
   * */
  protected long maxFileSize = 10 * 1024 * 1024;

  /**
   * There is one backup file by default.
   * */
  protected int maxBackupIndex = 1;
  public static final String LOG_TIMESTAMP_FORMAT = "-yyyy-MM-dd-HH-mm-ss";
  public static final String LOG_POSTFIX = ".log";
  private long nextRollover = 0;
  /** The default constructor does nothing. */
  public STRollingFileAppender() {
  }

  /** Instantiate an STRollingFileAppender and open the file designated by
   * <code>filename</code>. The opened filename will become the output
   * destination for this appender.
   * */
  public STRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
  super(layout, filename, append);
  }

  /** Instantiate an STRollingFileAppender and open the file designated by
   * <code>filename</code>. The opened filename will become the output
   * destination for this appender.
   * */
  public STRollingFileAppender(Layout layout, String filename) throws IOException {
  super(layout, filename);
  }

  /** Returns the value of the <b>MaxBackupIndex</b> option.*/
  public int getMaxBackupIndex() {
  return maxBackupIndex;
  }

  /**  Get the maximum size that the output file is allowed to reach
    before being rolled over to a new file. */
  public long getMaximumFileSize() {
    return maxFileSize;
  }

  public void rollOver() {
      // Names are sorted, so the timestamp suffix puts the oldest first.
      List<String> allLogs = getAllLogFilenames();
      File infLogFile = getOldestLogFile(allLogs);
      // With a backup index of 1, any existing log is deleted before the new one opens.
      if (allLogs.size() >= maxBackupIndex) { 
	     infLogFile.delete();
    }

    if (qw != null) {
        long size = ((CountingQuietWriter) qw).getCount();
        LogLog.debug("rolling over count=" + size);
        // if operation fails, do not roll again
        //      until maxFileSize more bytes are written
        nextRollover = size + maxFileSize;
    }
    LogLog.debug("maxBackupIndex=" + maxBackupIndex);

    File f = null;

    try {
        f = getNewLogFile();
        // Open with append false: the new file starts empty.
        this.setFile(f.getAbsolutePath(), false, this.bufferedIO, this.bufferSize);
        nextRollover = 0;
    }
    catch (IOException e) {
        
        if (e instanceof InterruptedIOException) {
        Thread.currentThread().interrupt();
        }
        // f stays null if getNewLogFile throws, so this message would then itself throw.
        LogLog.error("setFile(" + f.getAbsolutePath() + ", false) call failed.", e);
    
    }
  }

  private File getOldestLogFile(List<String> allLogs){
    if (allLogs == null || allLogs.isEmpty()){
        return null;
    }
    String infLog = allLogs.get(0);
    return new File(getLogsFolder(), infLog);
  }
  
  private File getNewestLogFile(List<String> allLogs){
      if (allLogs == null || allLogs.isEmpty()){
          return null;
      }
      String infLog = allLogs.get(allLogs.size() - 1);
      return new File(getLogsFolder(), infLog);
    }

    /**
     * The prefix is the base name up to its first dash; for example "app-2020-01-01-10-00-00.log"
     * gives "app".
     */
    private String extractLogPrefix() {
        String fileNameNoExt = FilenameUtils.removeExtension(new File(this.fileName).getName());
        int idxDash = fileNameNoExt.indexOf("-");
        if (idxDash != -1) {
            fileNameNoExt = fileNameNoExt.substring(0, idxDash);
        }
        return fileNameNoExt;
    }
  
  private File getNewLogFile(){
      File parent = new File(this.fileName).getParentFile();
      String fileNameNoExt = extractLogPrefix();
      // Second resolution: two rollovers within one second produce the same name and overwrite the
      // file.
      DateFormat format = new SimpleDateFormat(LOG_TIMESTAMP_FORMAT);
      String date = format.format(new Date());
      // For example prefix "app" gives "app-yyyy-MM-dd-HH-mm-ss.log" in the folder of the current
      // file.
      return new File(parent, fileNameNoExt + date + LOG_POSTFIX);
  }
  
  private File getLogsFolder(){
    File f = new File(this.fileName);
    return f.getParentFile();
  }
  
  private List<String> getAllLogFilenames(){
      File parent = new File(this.fileName).getParentFile();
      String fileNameNoExt = extractLogPrefix();
      FilenameFilter filter = new LogFileFilter(this, fileNameNoExt);
      // list returns null if the folder is missing or unreadable, and then the sort throws.
      String[] names = parent.list(filter);
      Arrays.sort(names);
      List<String> allLogs = new ArrayList<String>(Arrays.asList(names));

      return allLogs;
  }
  
  
  /**
   * The classic log4j numbered-backup scheme (name.1 … name.N), kept alongside the timestamped
   * one.
   */
  public void rollOver2() {
   File target;
   File file;

       if(qw != null) {
      long size = ((CountingQuietWriter) qw).getCount();
      LogLog.debug("rolling over count=" + size);
      // if operation fails, do not roll again
      //      until maxFileSize more bytes are written
      nextRollover = size + maxFileSize;
    }
    LogLog.debug("maxBackupIndex=" + maxBackupIndex);

    boolean renameSucceeded = true;
    // If maxBackups <= 0, then there is no file renaming to be done.
    if(maxBackupIndex > 0) {
      // Delete the oldest file.
      file = new File(fileName + '.' + maxBackupIndex);
      if (file.exists())
 renameSucceeded = file.delete();

      // Map {(maxBackupIndex - 1), ..., 2, 1} to {maxBackupIndex, ..., 3, 2}
      for (int i = maxBackupIndex - 1; i >= 1 && renameSucceeded; i--) {
 file = new File(fileName + "." + i);
	       if (file.exists()) {
 	   target = new File(fileName + '.' + (i + 1));
	   LogLog.debug("Renaming file " + file + " to " + target);
	   renameSucceeded = file.renameTo(target);
 }
      }
      
      if(renameSucceeded) {
 // Rename fileName to fileName.1
 target = new File(this.fileName + "." + 1);

 this.closeFile();

 file = new File(fileName);
 LogLog.debug("Renaming file " + file + " to " + target);
 renameSucceeded = file.renameTo(target);
	//
	//   if the rename failed, reopen the current file for appending
	//
	if(!renameSucceeded) {
	  try {
	    this.setFile(fileName, true, bufferedIO, bufferSize);
	  }
	  catch (IOException e) {
	    if (e instanceof InterruptedIOException) {
	      Thread.currentThread().interrupt();
	    }
	    LogLog.error("setFile(" + fileName + ", true) call failed.", e);
	  }
	}
      }
    }
    
    // Also reached when maxBackupIndex is 0 or less, and then the current file is truncated in
    // place.
    if (renameSucceeded) {
    try {
	    this.setFile(fileName, false, bufferedIO, bufferSize);
	    nextRollover = 0;
	  }
    catch (IOException e) {
	  if (e instanceof InterruptedIOException) {
	    Thread.currentThread().interrupt();
	  }
	  LogLog.error("setFile(" + fileName + ", false) call failed.", e);
	}
      }
    }

  @Override
  public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
    // The passed bufferedIO and bufferSize are ignored in favour of this appender's fields.
    super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
    if(append) {
	File f = new File(fileName);
	((CountingQuietWriter) qw).setCount(f.length());
    }
  }
  
  /** Set the maximum number of log files to keep.
  *
  * <p>When a rollover happens and this many log files exist, the
  * oldest one is deleted.
  * */
  public void setMaxBackupIndex(int maxBackups) {
  this.maxBackupIndex = maxBackups;
  }

  /**
    Set the maximum size that the output file is allowed to reach
    before being rolled over to a new file.

    @see #setMaxFileSize(String)
  */
  public void setMaximumFileSize(long maxFileSize) {
    this.maxFileSize = maxFileSize;
  }

 /**
    Set the maximum size that the output file is allowed to reach
    before being rolled over to a new file, given in its string form.
  */
  public void setMaxFileSize(String value) {
    // If the value cannot be parsed, the size becomes the current limit plus one byte.
    maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1);
  }

  /**
   * @see org.apache.log4j.FileAppender#setQWForFiles(java.io.Writer)
   */
  protected void setQWForFiles(Writer writer) {
    // The counting writer is required; rollover code casts qw to CountingQuietWriter.
    this.qw = new CountingQuietWriter(writer, errorHandler);
  }

  /**
   * Opens the newest log file when no timestamped file is in use, appends
   * the event and rolls over once the file is full.
   * */
  @Override
  protected void subAppend(LoggingEvent event) {

	    // A configured name with no dash is only the prefix; the newest matching log, or a new
	    // timestamped one, is reopened for appending. Afterwards fileName holds a dash and this
	    // step is skipped.
	    if (fileName == null || !fileName.contains("-")) {
	        File newestFile = null;
	        try {
	            List<String> allLogs = getAllLogFilenames();
	            newestFile = getNewestLogFile(allLogs);
	            if (newestFile == null) {
	                newestFile = getNewLogFile();
	            }
	            if (newestFile != null) {
	                this.setFile(newestFile.getAbsolutePath(), true, this.bufferedIO, this.bufferSize);
	            }
	        } catch (Exception e) {
	            String filePath = (newestFile != null ? newestFile.getAbsolutePath() : "");
	            LogLog.error("setFile(" + filePath + ", false) call failed.", e);
	        }
    }
    super.subAppend(event);
    if( (fileName != null) && (qw != null) ) {
      long size = ((CountingQuietWriter) qw).getCount();
	   // Both checks are needed: the size limit, and any retry threshold left by a failed roll.
	   if (size >= maxFileSize && size >= nextRollover) {
       rollOver();
   }
  }
  }
}
