/*
 * Creates a "def" bundle for a developer team. It signs in to the developer portal with the
 * command's Apple ID and password, settles on one team, and makes sure a p12 exists for that team.
 * It then creates a provisioning profile for the devices in a file and packs the profile and the
 * p12 into a timestamped .def file in the account's default directory. parseParamas fills in a
 * missing Apple ID or password from the console. validateParamas sets devicesListFile, which act
 * reads, so it must run before act.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.instrumentation.ios.ProvisioningBundleCreator;
import com.torlelin.device.ios.profile.devportal.DeveloperPortal;
import com.torlelin.device.ios.profile.devportal.api.Credentials;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.accounts.AppleAccountManager;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;
import com.torlelin.utils.TempFileManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import xign.client.entity.profile.ADPProfile;
import xign.client.entity.team.ADPTeam;

public class DefCommand extends Command {

    private static Logger _log = Logger.getLogger(DefCommand.class);
    @Parameter(names = "-appleId", description = "Apple ID", required = false)
    public String appleId;
    @Parameter(names = "-password", description = "Password", required = false)
    public String passwordForAppleId;
    @Parameter(names = "-teamId", description = "Team ID", required = false)
    public String teamId;
    @Parameter(names = "-devicesPath", description = "path to devices file", required = true)
    public String pathToDevices;
    @Parameter(names = "-p12Pwd", description = "p12 password", required = true)
    public String p12Pwd;
    /**
     * Null until validateParamas builds it from pathToDevices; act passes it to
     * CliUtils.readDeviceFile.
     */
    private File devicesListFile = null;

    @Override
    @SneakyThrows
    public void act() {

        // The credentials wrap this command instead of copying its fields. A teamId that
        // prepareP12IfNeeded assigns later is therefore what createP12 and createProfile receive.
        Credentials credentials = new DefCommandCredentials(this);
        DeveloperPortal devPortal = new DeveloperPortal(null);
        // The third argument is the same filter flag that ListTeamsCommand takes from
        // -filterFreeProgram.
        List<ADPTeam> teams = devPortal.getTeams(credentials.getAppleId(), credentials.getPassword(), true);

        // No usable team aborts the run before any p12, profile or file is created.
        if (teams == null || teams.isEmpty()) {
            throw new RuntimeException("No Developer Team for AppleId: " + appleId);
        }

        // With exactly one team, nothing is printed here and prepareP12IfNeeded picks that team.
        if (teams.size() > 1) {
            inforTheUserForChosenTeam(devPortal, teams);
        }

        // Must run before getStatus below, because it may assign teamId when -teamId was not
        // given.
        prepareP12IfNeeded(credentials, devPortal, teams);

        // The account status supplies both the p12 file and the output directory for the bundle,
        // looked up with the teamId resolved above.
        AppleAccount status = AppleAccountManager.getStatus(appleId, teamId);

        // An empty or missing device list is not an error; the profile is still created, just
        // without devices.
        List devices = CliUtils.readDeviceFile(devicesListFile);
        if (devices == null || devices.isEmpty()) {
            System.out.println("devices file is empty, creating provisioning profile without adding devices");
        }
        ADPProfile prov = devPortal.createProfile(credentials, devices);

        File tmpDirectory = TempFileManager.getInstance().createTempDirectory();

        // The profile bytes are written to a fresh temp directory, in a file named after the
        // profile UUID, so createBundle can read them from disk.
        File provFile = new File(tmpDirectory, prov.UUID + ".mobileprovision");
        FileUtils.copyInputStreamToFile(new ByteArrayInputStream(prov.encodedProfile), provFile);

        // The name is the current time in milliseconds, for example 1234567890123.def, so repeated
        // runs write separate files.
        File createFile = new File(status.getDefaultDir(), System.currentTimeMillis() + ".def");
        ProvisioningBundleCreator.createBundle(provFile, status.getP12File(), p12Pwd, createFile);

        // The file's existence is the only success check made on createBundle.
        if (!createFile.exists()) {
            throw new RuntimeException("Failed to create def file for: " + status);
        }

        System.out.println("Created def file at: " + createFile);

        // The def file already exists at this point, so a failed temp cleanup is only logged and
        // the command still succeeds.
        try {
            FileUtils.forceDelete(tmpDirectory);
        } catch (Exception e) {
            _log.error("Failed to clean: " + tmpDirectory);
        }
    }

    /**
     * Only prints the team table and explains how the team will be picked; the choice itself
     * happens in prepareP12IfNeeded. The message depends on whether more than one local account
     * exists.
     */
    private void inforTheUserForChosenTeam(DeveloperPortal devPortal, List<ADPTeam> teams) {
        System.out.println("For the AppleId : " + appleId + " there are more than 1 developer team");
        System.out.println("Teams List:");
        ListTeamsCommand.printLisTeams(teams);
        if (devPortal.getAccounts().size() > 1) {
            System.out.println("The CLI will choose the developer team to create DEF according to corresponding p12 password");
        } else {
            System.out.println("The CLI will choose the developer team to create DEF, for specify Team ID use the option -teamId");
        }
    }

    /**
     * With -teamId, the only candidate is the local account for that Apple ID and team, if there
     * is one. Otherwise every local account is a candidate. If no candidate's certificate opens
     * with p12Pwd, a new p12 is created for the given team or the first listed team. In every case
     * teamId is set when this returns.
     */
    private void prepareP12IfNeeded(Credentials p12CommandCredentials, DeveloperPortal devPortal, List<ADPTeam> teams) {
        Object teamWithLocalP12Account;
        List<AppleAccount> localP12Accounts;
        if (teamId != null) {
            teamWithLocalP12Account = AppleAccountManager.getStatus(appleId, teamId);
            localP12Accounts = new ArrayList<>();
            if (teamWithLocalP12Account != null) {
                // getStatus is held as an Object and cast here; a null status leaves the candidate
                // list empty, which forces the p12 creation branch.
                localP12Accounts.add((AppleAccount) teamWithLocalP12Account);
            }
        } else {
            localP12Accounts = devPortal.getAccounts();
        }

        ADPTeam chosenTeam = chooseTeam(teams, localP12Accounts);

        // no usable local p12 for any team: create one for the given or first team
        if (chosenTeam == null) {
            if (teamId == null) {
                // teams is non-empty here because act throws on an empty list.
                teamId = teams.get(0).teamId;
                System.out.println("The chosen developer team for the AppleId:" + appleId + "is the team with TeamId: " + teamId);
            }
            // teamId is already assigned at this point, so the credentials passed in report the
            // team the new p12 is made for.
            AppleAccount createP12 = devPortal.createP12(p12CommandCredentials);
            System.out.println("Created p12 file, pleas keep the password for future uses, the Path for the p12: " + createP12.getP12File());
        } else {
            // When -teamId was given, the candidates were limited to that team, so the chosen team
            // already matches it.
            if (teamId == null) {
                teamId = chosenTeam.teamId;
            }
            if (teams.size() > 0) {
                System.out.println("The chosen developer team for the AppleId:" + appleId + "is the team with TeamId: " + teamId);
            }
        }
    }

    // returns the first team whose local account accepts the given p12 password
    private ADPTeam chooseTeam(List<ADPTeam> teams, List<AppleAccount> localP12Accounts) {
        // Accounts form the outer loop, so the first qualifying account in list order decides the
        // team, not the first team in the portal list. Team IDs match case-insensitively, and
        // every matching account gets p12Pwd set on it, even one whose certificate then fails the
        // check.
        for (AppleAccount account : localP12Accounts) {
            for (ADPTeam team : teams) {
                if (account.getTeamId().equalsIgnoreCase(team.teamId)) {
                    account.setP12Password(p12Pwd);
                    if (account.hasValidCertificate()) {
                        return team;
                    }
                }
            }
        }
        // Null means that no account matched a listed team, or that none of the matches had a
        // valid certificate with this password.
        return null;
    }

    @Override
    public String getFailureString() {
        return "Failed to create Def file";
    }

    @Override
    public String getOperationString() {
        return "Creating Def file";
    }

    /**
     * teamId stays optional here because prepareP12IfNeeded can pick a team. The devices file must
     * exist now, even though it may be empty.
     */
    @Override
    public void validateParamas() {
        validateNullOrEmpty(appleId, "Apple Id is empty");
        validateNullOrEmpty(passwordForAppleId, "Password for Apple Id is empty");
        validateNullOrEmpty(p12Pwd, "Password for p12 is empty");
        validateNullOrEmpty(pathToDevices, "Path to devices list is empty");
        devicesListFile = new File(pathToDevices);
        if (!devicesListFile.exists()) {
            throw new InvalidParameterException("Devices list file is not exist");
        }
    }

    /**
     * The command is registered under its DEF name before the arguments are parsed. A missing
     * Apple ID or password is then prompted for, which is why both parameters are declared
     * optional.
     */
    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.DEF.toString(), this);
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
     * The commons-cli Options here only format help text; parsing is done by JCommander. Each
     * OptionBuilder.create call consumes the settings from the static calls just before it, so
     * each option's calls must stay grouped together.
     */
    public static void printHelp() {
        System.out.println();
        Options posixOptions = new Options();

        OptionBuilder.withDescription("Path to details of devices to be added to profile (the format is udid,deviceName)");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("devicesPath");
        posixOptions.addOption(OptionBuilder.create("devicesPath"));

        OptionBuilder.withDescription("Password for saving the p12 file");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("p12Pwd");
        posixOptions.addOption(OptionBuilder.create("p12Pwd"));

        OptionBuilder.withDescription("TeamId");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("teamId");
        posixOptions.addOption(OptionBuilder.create("teamId"));

        OptionBuilder.withDescription("Verbose");
        posixOptions.addOption(OptionBuilder.create("v"));

        HelpFormatter commandLineSyntax = new HelpFormatter();
        commandLineSyntax.setWidth(150);

        commandLineSyntax.printHelp(
                (COMMANDS.DEF + " -devicesPath <path to devices file> -p12Pwd <p12 password> " +
                        "[-teamId <team id>] [-verbose]"),
                "Creating def file from developer team",
                posixOptions,
                ""
        );
    }
}
