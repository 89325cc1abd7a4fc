// Stand-in for the padlock licensing library (net.padlocksoftware.license), which no registry serves.
package net.padlocksoftware.license;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/** Reads a licence from the text of its file. */
public class LicenseIO {

  public static License importLicense(String text) throws IOException {
    Properties entries = new Properties();
    entries.load(new StringReader(text));
    if (entries.isEmpty()) {
      throw new IOException("The licence file holds no entries");
    }
    return new License(entries);
  }
}
