/*
 * Creates a p12 for a given developer team. parseParamas prompts for a missing Apple ID or
 * password, and validateParamas requires a team ID and a p12 password. act hands
 * DeveloperPortal.createP12 a credentials view of this command and prints the path of the
 * resulting file. Unlike DefCommand, there is no team choice and no profile is built.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.DeveloperPortal;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

public class P12Command extends Command {

    private static Logger _log = Logger.getLogger(P12Command.class);
    @Parameter(names = "-appleId", description = "Apple ID", required = false)
    public String appleId;
    @Parameter(names = "-password", description = "Password", required = false)
    public String passwordForAppleId;
    /**
     * Required here because this command has no step that picks a team; createP12 gets exactly
     * this value through the credentials.
     */
    @Parameter(names = "-teamId", description = "Team ID", required = true)
    public String teamId;
    @Parameter(names = "-p12Pwd", description = "p12 password", required = true)
    public String p12Pwd;

    @Override
    public void act() {
        // The credentials read this command's fields when called, so they carry the prompted Apple
        // ID and password as well as the parsed flags.
        P12CommandCredentials credentials = new P12CommandCredentials(this);
        DeveloperPortal devPortal = new DeveloperPortal(null);
        AppleAccount createP12 = devPortal.createP12(credentials);
        System.out.println("Path to p12: " + createP12.getP12File());
    }

    @Override
    public String getFailureString() {
        // Both this message and the operation string embed teamId, so they name the team that was
        // asked for.
        return "Failed to create p12 from developer teamId: " + teamId;
    }

    @Override
    public String getOperationString() {
        return "Creating p12 from developer teamId: " + teamId;
    }

    /**
     * Apple ID and password are not checked again here, because parseParamas already prompted for
     * and validated them whenever they were missing or empty.
     */
    @Override
    public void validateParamas() {
        validateNullOrEmpty(teamId, "Team Id is empty");
        validateNullOrEmpty(p12Pwd, "Password for p12 is empty");
    }

    @Override
    public void parseParamas() {
        // Registering under the CREATE_P12 name must come before parse, so that JCommander fills
        // this object's annotated fields.
        commander.addCommand(COMMANDS.CREATE_P12.toString(), this);
        commander.parse(getArgs());
        
        if (appleId == null || appleId.isEmpty()) {
            System.out.println("Apple ID:");
            appleId = CliUtils.readAppleIdFromConsole();
            validateNullOrEmpty(appleId, "Apple ID is empty");
        }

        if (passwordForAppleId == null || passwordForAppleId.isEmpty()) {
            System.out.println("Password:");
            passwordForAppleId = String.valueOf(CliUtils.readPasswordFromConsole());
            validateNullOrEmpty(passwordForAppleId, "Password is empty");
        }
    }

    /**
     * Help text only; it lists the two required flags plus verbose, built with grouped static
     * OptionBuilder calls.
     */
    public static void printHelp() {
        System.out.println();
        Options posixOptions = new Options();

        OptionBuilder.withDescription("TeamId");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("teamId");
        posixOptions.addOption(OptionBuilder.create("teamId"));

        OptionBuilder.withDescription("Password for saving the p12 file");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("p12Pwd");
        posixOptions.addOption(OptionBuilder.create("p12Pwd"));

        OptionBuilder.withDescription("Verbose");
        posixOptions.addOption(OptionBuilder.create("v"));

        HelpFormatter commandLineSyntax = new HelpFormatter();
        commandLineSyntax.setWidth(100);

        commandLineSyntax.printHelp(
                (COMMANDS.CREATE_P12 + " -teamId <team id> -p12Pwd <p12 password> [-verbose]"),
                "Creating p12 from developer team",
                posixOptions,
                ""
        );

    }
}
