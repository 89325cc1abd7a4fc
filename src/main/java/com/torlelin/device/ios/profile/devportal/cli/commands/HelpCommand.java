/*
 * Command that prints the usage of every command listed in PrintOuts.printHelp. It takes no
 * options, so validation does nothing and parsing only registers it under the HELP name.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import org.apache.log4j.Logger;

public class HelpCommand extends Command {

    private static Logger _log = Logger.getLogger(HelpCommand.class);

    @Override
    public void act() {
        PrintOuts.printHelp();
    }

    @Override
    public String getFailureString() {
        return "Failed to print help";
    }

    @Override
    public String getOperationString() {
        return "Printing help";
    }

    @Override
    public void validateParamas() {

    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.HELP.toString(), this);
        commander.parse(getArgs());
    }

    /**
     * The usage lines for help itself, printed first among the commands by PrintOuts.printHelp.
     */
    public static void printHelpHelp() {
        System.out.println("usage: help");
        System.out.println("Print the descriptions of available commands\n");
    }
}
