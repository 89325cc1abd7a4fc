/*
 * Lists the developer teams of an Apple ID. parseParamas parses the arguments and prompts for a
 * missing Apple ID or password, and validateParamas rejects empty values. act fetches the teams
 * from the portal and prints each one's toString when -json is set, or a tab-separated table
 * otherwise. printLisTeams is static so that DefCommand can reuse the same table.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.beust.jcommander.Parameter;
import com.torlelin.device.ios.profile.devportal.DeveloperPortal;
import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import java.util.List;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Logger;

import xign.client.entity.team.ADPTeam;

public class ListTeamsCommand extends Command {

    private static Logger _log = Logger.getLogger(ListTeamsCommand.class);

    @Parameter(names = "-appleId", description = "Apple ID", required = false)
    public String appleId;

    @Parameter(names = "-password", description = "Password", required = false)
    public String password;

    /**
     * Passed straight to getTeams as its third argument; it starts out true.
     */
    @Parameter(names = "-filterFreeProgram", description = "Filter Free Provisioning Program", required = false)
    public boolean filterByFreeProvisioningProgram = true;

    @Parameter(names = "-json", description = "Print as json format", required = false)
    public boolean json = false;

    /**
     * Shared prefix for both "empty Apple ID" messages, so the prompt check and the validation
     * report the same text.
     */
    public static final String APPLE_ID = "Apple ID";

    @Override
    public void act() {

        DeveloperPortal devPortal = new DeveloperPortal(null);
        List<ADPTeam> teams = devPortal.getTeams(appleId, password, filterByFreeProvisioningProgram);

        // An empty list prints a message and no header, so printLisTeams never receives an empty
        // list from here.
        if (teams.isEmpty()) {
            System.out.println("No Teams for AppleId: " + appleId);
        } else {
            System.out.println("Teams List:");
            // In json mode the output is whatever ADPTeam.toString produces, one team per line,
            // under the same "Teams List:" heading.
            if (json)
                teams.stream().forEach(t -> System.out.println(t));
            else
                printLisTeams(teams);
        }
    }

    @Override
    public String getFailureString() {
        return "Failed to get teams list for " + appleId;
    }

    @Override
    public String getOperationString() {
        return "Getting developer teams list for: " + appleId;
    }

    @Override
    public void validateParamas() {
        validateNullOrEmpty(appleId, (APPLE_ID + " is empty"));
        validateNullOrEmpty(password, "Password is empty");
    }

    @Override
    public void parseParamas() {
        commander.addCommand(COMMANDS.LIST_Teams.toString(), this);
        commander.parse(getArgs());
        
        // A value typed at the prompt is validated at once, so an empty entry fails here instead
        // of reaching the portal.
        if (appleId == null || appleId.isEmpty()) {
            System.out.println("Apple ID:");
            appleId = CliUtils.readAppleIdFromConsole();
            validateNullOrEmpty(appleId, (APPLE_ID + " is empty"));
        }

        if (password == null || password.isEmpty()) {
            System.out.println("Password:");
            password = String.valueOf(CliUtils.readPasswordFromConsole());
            validateNullOrEmpty(password, "Password is empty");
        }

    }

    /**
     * The column widths must match teamToString: the name column uses the computed width, the ID
     * column 12 and the program column 36. The leading "#" column lines up with the row counter
     * that printLisTeams prepends.
     */
    private static StringBuilder createHeaderString(int maxTeamNameLengh) {
        StringBuilder headerSb = new StringBuilder();
        headerSb.append("#");
        headerSb.append("\t");
        headerSb.append(CliUtils.padRight("- Team Name -", maxTeamNameLengh));
        headerSb.append("\t");
        headerSb.append(CliUtils.padRight("- Team ID -", 12));
        headerSb.append("\t");
        headerSb.append(CliUtils.padRight("- Program Name -", 36));
        headerSb.append("\t");
        return headerSb;
    }

    private static String teamToString(ADPTeam t, int maxTeamNameLengh) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(CliUtils.padRight(t.name, maxTeamNameLengh));
        strBuilder.append("\t");
        strBuilder.append(CliUtils.padRight(t.teamId, 12));
        strBuilder.append("\t");
        // The program column shows the name of the team's bestMembership.
        strBuilder.append(CliUtils.padRight(t.bestMembership().name.toString(), 36));
        strBuilder.append("\t");
        return strBuilder.toString();
    }

    /**
     * The name column width is the longest name plus 2, capped at 128. For names "Acme" (4) and
     * "Mobile Team" (11) the width is 13, and the header and every row are padded to it. An empty
     * list gives width 0 and prints only the header.
     */
    public static void printLisTeams(List<ADPTeam> teams) {
        int maxNameLength = 0;
        for (ADPTeam t : teams) {
            maxNameLength = Math.max(maxNameLength, t.name.length() + 2);
        }
        maxNameLength = Math.min(maxNameLength, 128);
        System.out.println(createHeaderString(maxNameLength));
        // Rows are numbered from 1 under the "#" header.
        int count = 1;
        for (ADPTeam t : teams) {
            System.out.println(count + "\t" + teamToString(t, maxNameLength));
            count++;
        }
    }

    /**
     * The Options only describe the flags in the help text; JCommander does the actual parsing.
     */
    public static void printHelp() {
        System.out.println();
        Options posixOptions = new Options();

        OptionBuilder.withDescription("Json format");
        posixOptions.addOption(OptionBuilder.create("json"));

        OptionBuilder.withDescription("Verbose");
        posixOptions.addOption(OptionBuilder.create("v"));

        HelpFormatter commandLineSyntax = new HelpFormatter();
        commandLineSyntax.setWidth(100);

        commandLineSyntax.printHelp(
                (COMMANDS.LIST_Teams + " [-json]  [-verbose]"),
                "Get developer teams list for Apple ID",
                posixOptions,
                ""
        );


    }
}
