/*
 * Shared console output for command failures and for the full help text. Each print*Exception
 * method writes the command's failure string and a status to standard output, the exception
 * message to standard error, and the exception to the log at warn level. The three differ only in
 * the status they print. printHelp prints a version header and then each command's help in a fixed
 * order.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class PrintOuts {

    private static Logger _log = Logger.getLogger(PrintOuts.class);

    public static void printParameterException(Command c, Exception e) {
        System.out.println("-- Error: " + c.getFailureString());
        System.out.println("\t" + Command.Status.ERR_INVALID_PARAMETER);
        System.err.println("\t" + e.getMessage());
        _log.warn(e);
    }

    public static void printTimeOutException(Command c, TimeoutException e) {
        System.out.println("-- Error: " + c.getFailureString());
        System.out.println("\t" + Command.Status.ERR_TIMEOUT);
        System.err.println("\t" + e.getMessage());
        _log.warn(e);
    }

    public static void printException(Command c, Exception e) {
        System.out.println("-- Error: " + c.getFailureString());
        System.out.println("\t" + Command.Status.ERR_OPERATION_FAILED);
        System.err.println("\t" + e.getMessage());
        _log.warn(e);
    }

    /**
     * The help for each command appears in the order of these calls; a new command's help shows up
     * only if a call for it is added here.
     */
    public static void printHelp() {
        printHeader();
        HelpCommand.printHelpHelp();
        VersionCommand.printHelpVersion();
        ListTeamsCommand.printHelp();
        P12Command.printHelp();
        ProfileCommand.printHelp();
        DefCommand.printHelp();
        LogsPathCommand.printHelp();
    }

    private static void printHeader() {
        System.out.println();
        System.out.println("------ xdef " + Cli.VERSION + " ------");
        System.out.println();
    }
}
