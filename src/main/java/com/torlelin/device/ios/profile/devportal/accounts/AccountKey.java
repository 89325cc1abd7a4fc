/*
 * Immutable pair of Apple ID and team ID that identifies one account. Its key string is used as
 * AppleAccountManager's map key, as AppleAccount's .p12 alias and as toString. The constructor is
 * private, so instances come only from create.
 */
package com.torlelin.device.ios.profile.devportal.accounts;

import com.torlelin.device.ios.profile.devportal.cli.config.CliUtils;

import org.apache.log4j.Logger;

public class AccountKey {

    private static Logger _log = Logger.getLogger(AccountKey.class);

    private final String appleId;

    private final String teamId;

    public static AccountKey create(String appleId, String teamId) {
        CliUtils.checkNotEmpty(teamId, "AppleId is null");
        CliUtils.checkNotEmpty(teamId, "teamId is null");

        return new AccountKey(appleId, teamId);
    }

    private AccountKey(String appleId, String teamId) {
        this.appleId = appleId;
        this.teamId = teamId;
    }

    public String getAppleId() {
        return appleId;
    }

    public String getTeamId() {
        return teamId;
    }

    @Override
    public String toString() {
        return getKeyString();
    }

    public String getKeyString() {
        // Joins the two parts with a colon; for example, Apple ID A and team T give "A:T".
        return appleId + ":" + teamId;
    }


}
