// Stand-in for the padlock licensing library (net.padlocksoftware.license), which no registry serves.
package net.padlocksoftware.license;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

/**
 * A licence as read from its file: entries "property_NAME" are the licence's properties, plus
 * "expirationDate" (epoch millis) and "signature" (hex RSA signature over all other entries).
 */
public class License {
  public static final String PROPERTY_PREFIX = "property_";

  private final Properties entries;

  License(Properties entries) {
    this.entries = entries;
  }

  public String getProperty(String name) {
    return entries.getProperty(PROPERTY_PREFIX + name);
  }

  public Properties getLicenseProperties() {
    Properties props = new Properties();
    for (String key : entries.stringPropertyNames()) {
      if (key.startsWith(PROPERTY_PREFIX)) {
        props.setProperty(key.substring(PROPERTY_PREFIX.length()), entries.getProperty(key));
      }
    }
    return props;
  }

  String getEntry(String key) {
    return entries.getProperty(key);
  }

  /** The signed bytes: every entry except the signature, sorted by key, one "key=value" a line. */
  byte[] getSignedContent() {
    StringBuilder sb = new StringBuilder();
    for (String key : new TreeSet<>(entries.stringPropertyNames())) {
      if (!"signature".equals(key)) {
        sb.append(key).append('=').append(entries.getProperty(key)).append('\n');
      }
    }
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }
}
