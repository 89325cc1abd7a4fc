/*
 * Splits a property name written as name[index] into its base name and numeric index.
 */
package com.torlelin.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexedPropertyName {
   public String value;
   public int index;
   public boolean indexed;
   private static Pattern indexPattern = Pattern.compile("(.*)\\[(\\d+)\\]");

   public IndexedPropertyName(String property) {
      this.value = null;
      this.index = -1;
      this.indexed = false;
      // The pattern must match the whole string. "items[3]" gives value "items", index 3 and
      // indexed true. "items" or "items[3].x" leave value null, index -1 and indexed false.
      Matcher matcher = indexPattern.matcher(property);
      if (matcher.matches()) {
         this.value = matcher.group(1);
         // A digit run too long for an int makes parseInt throw NumberFormatException out of the
         // constructor.
         this.index = Integer.parseInt(matcher.group(2));
         this.indexed = true;
      }
   }
}
