/*
 * Formats Joda-Time DateTime values as text for display and for timestamps; both display
 * formatters return null for a null date.
 */
package com.torlelin.imagestudio.model;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateUtils {
  
  public static String formatTime(DateTime theDate) {
    if (theDate == null) {
      return null;
    }
    return DateTimeFormat.mediumTime().print(theDate);
  }
  
  public static String formatDateForDisplay(DateTime theDate) {
    if (theDate == null) {
      return null;
    }
    // Style "MS" is a medium date with a short time, printed in the JVM's default zone.
    return DateTimeFormat.forStyle("MS").withZone(DateTimeZone.getDefault()).print(theDate);
  }
  
  /**
   * Fields run from year to second, joined by dashes with a 24-hour clock, so the strings sort in
   * time order as text.
   */
  public static String currentTimestamp() {
    DateTime now = new DateTime();
    DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm-ss");
    return fmt.print(now);
  }
  
}
