/*
 * A checked exception with no message, thrown by UnSupportedCommand.act.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import org.apache.log4j.Logger;

public class UnSupportedCommandException extends Exception {

    private static Logger _log = Logger.getLogger(UnSupportedCommandException.class);

}
