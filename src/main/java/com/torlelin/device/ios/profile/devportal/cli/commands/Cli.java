/*
 * Entry point of the command-line tool. It initializes the shared Configuration, which also sets
 * up logging, picks a Command from the first argument and runs it with the full argument array.
 * Each outcome becomes a process exit code from Command.Status: invalid command, invalid
 * parameter, timeout, any other failure, or success. Every path ends in System.exit, so main never
 * returns normally.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.ParameterException;
import com.torlelin.device.ios.profile.devportal.cli.commands.Command.COMMANDS;
import com.torlelin.device.ios.profile.devportal.cli.commands.Command.Status;
import com.torlelin.device.ios.profile.devportal.cli.config.Configuration;

import java.security.InvalidParameterException;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public final class Cli {

    private static Logger _log = Logger.getLogger(Cli.class);

    public static final String VERSION = initVersion();
    public static final String PRODUCT_NAME = "xdef";

    public static void main(String[] args) {
        Configuration.getInstance().initialize(PRODUCT_NAME);
        Command cmd = null;
        try {
            if (false) {
                // the timeout is rethrown unchecked, this lets it be caught below
                throw (TimeoutException) null;
            }
            // A missing first argument and an unknown command word both take the invalid-command
            // path, which logs the error and prints help before exiting.
            if (emptyParamas(args)) {
                throw new UnSupportedCommandException();
            }
            cmd = Command.create(args[0]);
            cmd.performCommand(args);
        } catch (UnSupportedCommandException e) {
            handleInvalidCommand();
            System.exit(Status.ERR_INVALID_COMMAND.getCode());
        } catch (ParameterException | InvalidParameterException e) {
            PrintOuts.printParameterException(cmd, e);
            System.exit(Status.ERR_INVALID_PARAMETER.getCode());
        } catch (TimeoutException e) {
            PrintOuts.printTimeOutException(cmd, e);
            System.exit(Status.ERR_TIMEOUT.getCode());
        } catch (Exception e) { 
            PrintOuts.printException(cmd, e);
            System.exit(Status.ERR_OPERATION_FAILED.getCode());
        } 
        // Reached only when performCommand returned without throwing.
        System.exit(Status.SUCCESS.getCode());
    }

    private static boolean emptyParamas(String[] params) {
        return (params == null || params.length == 0 || COMMANDS.find(params[0]) == COMMANDS.NOT_SUPPORTED);
    }

    private static void handleInvalidCommand() {
        _log.error(Status.ERR_INVALID_COMMAND.getDescription());
        PrintOuts.printHelp();
    }

    private static String initVersion() {
        // Reads Implementation-Version from the jar manifest; when the manifest has none, a fixed
        // label is used instead.
        String version = Cli.class.getPackage().getImplementationVersion();
        if (version == null)
            version = "unknown version";
        return version;
    }

}
