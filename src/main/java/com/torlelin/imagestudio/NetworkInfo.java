package com.torlelin.imagestudio;

import java.net.NetworkInterface;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One network adapter: its description and MAC address.
 */
public class NetworkInfo {
  private static final Pattern DESCRIPTION = Pattern.compile("(?i)description[ .]*:\\s*(.+)");
  /**
   * Case-insensitive, so lowercase hex also passes. It needs six pairs joined by '-'.
   */
  private static final Pattern PHYSICAL = Pattern.compile("(?i)physical address[ .]*:\\s*([0-9A-F]{2}(?:-[0-9A-F]{2}){5})");

  private String description;
  private String macAddress;

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }

  public String getMacAddress() {
    return macAddress;
  }

  /**
   * Reads the adapter's name and hardware address; an adapter without one keeps a null address.
   */
  public void load(NetworkInterface iface) {
    description = iface.getDisplayName();
    try {
      byte[] mac = iface.getHardwareAddress();
      if (mac != null) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
          // A negative byte prints unsigned, so 0xAB gives "AB". The result has the same form
          // parse reads.
          sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
        }
        macAddress = sb.toString();
      }
    } catch (Exception e) {
      // Logged, not thrown. The description is already set and the address stays null.
      ErrorLogger.getInstance().logError(e);
    }
  }

  /**
   * Reads the first adapter block of "ipconfig /all" output; null when it has no physical address.
   */
  public static NetworkInfo parse(String options) {
    Matcher physical = PHYSICAL.matcher(options);
    if (!physical.find()) {
      return null;
    }
    NetworkInfo info = new NetworkInfo();
    Matcher description = DESCRIPTION.matcher(options);
    if (description.find()) {
      info.setDescription(description.group(1).trim());
    }
    info.setMacAddress(physical.group(1));
    return info;
  }

  /**
   * The node key of this adapter on a machine with the given volume serial, e.g.
   * "00-00-5E-00-53-01:7061-D9EF"; null without a MAC address.
   */
  public String buildKey(String volumeSerial) {
    if (macAddress == null) {
      return null;
    }
    // Upper-cased so that keys from load and from parse compare equal.
    return (macAddress + ":" + volumeSerial).toUpperCase(Locale.ROOT);
  }
}
