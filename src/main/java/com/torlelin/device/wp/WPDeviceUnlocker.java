/*
 * Standalone entry point that POSTs an empty JSON object to /json/unlock on the local agent at the
 * default port. It then logs and prints the reply or, on any exception, a warning with its
 * message.
 */
package com.torlelin.device.wp;

import org.apache.log4j.Logger;

public class WPDeviceUnlocker
{
  private static Logger log = Logger.getLogger(WPDeviceUnlocker.class);

  public static void main(String[] args) {
    try {
      String result = WPDeviceClient.getInstance().sendCommand("localhost", "/json/unlock", "{}");
      String msg = "Unlocking Windows Phone device result: " + result;
      log.info(msg);
      System.out.println(msg);
    } catch (Exception e) {
      String msg = "Cannot unlock Windows Phone device: " + e.getMessage();
      log.warn(msg);
      System.out.println(msg);
    }
  }
}
