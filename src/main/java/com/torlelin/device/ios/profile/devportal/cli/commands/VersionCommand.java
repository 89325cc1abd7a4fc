/*
 * Prints the value of Cli.VERSION to standard output and logs it. Parsing registers the command
 * under the VERSION name and binds its arguments, and validation checks nothing.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import org.apache.log4j.Logger;

public class VersionCommand extends Command {

    private static Logger _log = Logger.getLogger(VersionCommand.class);

    public void act() {
        System.out.println(Cli.VERSION);
        _log.info("version: " + Cli.VERSION);
    }

    public String getFailureString() {
        return "Failed to get version";
    }

    public String getOperationString() {
        return "Get xdef version";
    }

    public void parseParamas() {
        commander.addCommand(COMMANDS.VERSION.toString(), this);
        commander.parse(this.getArgs());
    }


    public void validateParamas() {

    }

    /**
     * Static, so usage can be printed without building or parsing a command.
     */
    public static void printHelpVersion() {
        System.out.println("usage: version");
        System.out.println("Print the product version");
    }


}
