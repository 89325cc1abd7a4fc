/*
 * Prints the log file path from the Configuration singleton to standard output and also writes it
 * to the log at info level. The command has no options of its own, so validation does nothing and
 * parsing only registers it under the LOG_PATH name. printHelp shows only the verbose flag.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.torlelin.device.ios.profile.devportal.cli.config.Configuration;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class LogsPathCommand extends Command {

    private static Logger _log = Logger.getLogger(LogsPathCommand.class);

    @Override
    public void act() {
        System.out.println(Configuration.getInstance().getLogPath());
        // The path is read from Configuration a second time instead of being reused, so both
        // outputs show whatever getLogPath returns at each call.
        _log.info("log path: " + Configuration.getInstance().getLogPath());
    }

    @Override
    public String getFailureString() {
        return "Failed to get log path";
    }

    @Override
    public String getOperationString() {
        return "Getting log path";
    }

    @Override
    public void validateParamas() {

    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.LOG_PATH.toString(), this);
        commander.parse(getArgs());

    }

    public static void printHelp() {
        System.out.println();
        Options posixOptions = new Options();

        OptionBuilder.withDescription("Verbose");
        posixOptions.addOption(OptionBuilder.create("v"));

        HelpFormatter commandLineSyntax = new HelpFormatter();
        commandLineSyntax.setWidth(100);

        commandLineSyntax.printHelp(
                (COMMANDS.LOG_PATH + " [-verbose]"),
                "Path to log file",
                posixOptions,
                ""
        );


    }
}
