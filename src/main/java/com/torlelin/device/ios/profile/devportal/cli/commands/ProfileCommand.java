/*
 * Implements the command-line action that creates a provisioning profile for one developer team.
 * The steps must run in order: parseParamas, then validateParamas, then act. parseParamas fills
 * the annotated fields through JCommander and prompts on the console for a missing Apple ID or
 * password. validateParamas checks every field and opens the devices file. act turns the fields
 * into Credentials, reads the device list, builds the profile with ProfileCreator and writes it
 * under the matching AppleAccount. devicesListFile is set only in validateParamas, so act depends
 * on validation having run first.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.ProfileCreator;
import com.torlelin.device.ios.profile.devportal.accounts.AccountKey;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.api.Credentials;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import xign.client.entity.profile.ADPProfile;

public class ProfileCommand extends Command {

    private static Logger _log = Logger.getLogger(ProfileCommand.class);

    /**
     * Optional on the command line; parseParamas asks for it on the console when it is absent or
     * empty.
     */
    @Parameter(names = "-appleId", description = "Apple ID", required = false)
    public String appleId;

    @Parameter(names = "-password", description = "Password", required = false)
    public String passwordForAppleId;

    /**
     * Marked required, so JCommander rejects a command line without it instead of prompting.
     */
    @Parameter(names = "-teamId", description = "Team ID", required = true)
    public String teamId;

    @Parameter(names = "-devicesPath", description = "path to devices file", required = true)
    public String pathToDevices;

    /**
     * Stays null until validateParamas builds it from pathToDevices and confirms the file exists.
     */
    private File devicesListFile = null;

    public void act() {
        // The anonymous getters read the fields each time they are called, so they return the
        // values typed at the console during parseParamas.
        Credentials acc = new Credentials() {
            @Override
            public String getAppleId() {
                return appleId;
            }

            @Override
            public String getPassword() {
                return passwordForAppleId;
            }

            @Override
            public String getTeamId() {
                return teamId;
            }
        };

        ProfileCreator profileCreator = new ProfileCreator(null);
        List list = CliUtils.readDeviceFile(devicesListFile);
        // A null or empty list is only reported, not rejected; the same list is still passed to
        // createProfile.
        if (list == null || list.isEmpty()){
            System.out.println("devices file is empty, creating provisioning profile without adding devices");
        }
        ADPProfile profile = profileCreator.createProfile(acc,list);
        // The account is keyed by the Apple ID and team ID, so profiles for different teams of one
        // Apple ID are kept apart.
        AppleAccount appleAccount = new AppleAccount(AccountKey.create(acc.getAppleId(), acc.getTeamId()));
        // The file is named after the profile UUID; for a UUID "X" the file is
        // "X.mobileprovision", and the returned File is printed as the result.
        File path = appleAccount.writeProfile(profile.encodedProfile, profile.UUID + ".mobileprovision");
        System.out.println("Path to profile with uuid: " + profile.UUID + " is: " + path);
    }

    /**
     * teamId is read when the string is built, so it is null if parsing has not run yet.
     */
    public String getFailureString() {
        return "Failed to create provisioning profile from developer teamId: " + teamId;
    }

    public String getOperationString() {
        return "Creating provisioning profile from developer teamId: " + teamId;
    }

    public void parseParamas() {
        // The command has to be registered under the PROFILE name before parse, so that the
        // arguments bind to this object's annotated fields.
        commander.addCommand(COMMANDS.PROFILE.toString(), this);
        commander.parse(this.getArgs());

        // reading params from console
        if (appleId == null || appleId.isEmpty()){
            System.out.println("Apple ID:");
            appleId = CliUtils.readAppleIdFromConsole();
            // Checked again after the prompt, because the user can press Enter and leave the value
            // empty.
            validateNullOrEmpty(appleId, "Apple ID is empty");
        } if (passwordForAppleId == null || passwordForAppleId.isEmpty()){
            System.out.println("Password:");
            // The console reader's result is turned into a String, because the password field and
            // the Credentials getter hold Strings.
            passwordForAppleId = String.valueOf(CliUtils.readPasswordFromConsole());
            validateNullOrEmpty(passwordForAppleId, "Password is empty");
        }

    }

    /**
     * Runs every check again, including the values entered at the prompt. The first empty value
     * stops validation with that message, and a path to a file that does not exist throws
     * InvalidParameterException.
     */
    public void validateParamas() {
        validateNullOrEmpty(appleId,"Apple ID is empty");
        validateNullOrEmpty(passwordForAppleId,"Password is empty");
        validateNullOrEmpty(teamId, "Team Id is empty");
        validateNullOrEmpty(pathToDevices, "Path to devices list is empty");
        devicesListFile = new File(pathToDevices);
        if (!devicesListFile.exists())
            throw new InvalidParameterException("Devices list file is not exist");
    }

    /**
     * The Commons CLI Options built here are used only to format the help text; they take no part
     * in parsing. The help lists teamId, devicesPath and v, but not the Apple ID or password
     * options.
     */
    public static void printHelp() {
        System.out.println();
        Options options = new Options();

        OptionBuilder.withDescription("TeamId");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("teamId");
        options.addOption(OptionBuilder.create("teamId"));

        OptionBuilder.withDescription("Path to details of devices to be added to profile (the format is udid,deviceName)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("devicesPath");
        options.addOption(OptionBuilder.create("devicesPath"));

        OptionBuilder.withDescription("Verbose");
        options.addOption(OptionBuilder.create("v"));
        HelpFormatter hf = new HelpFormatter();
        // A width of 150 columns keeps the long devicesPath description on fewer wrapped lines.
        hf.setWidth(150);
        hf.printHelp(COMMANDS.PROFILE + " -teamId <team id> -devicesPath <path to devices file> [-verbose]",
                "Creating provisioning profile from developer team", options, "");
    }
}
