package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.torlelin.device.ios.profile.devportal.api.Credentials;

/**
 * Exposes the DefCommand's current field values as Credentials; each getter reads the field
 * at call time, not a snapshot.
 */
class DefCommandCredentials implements Credentials {
    final DefCommand command;

    DefCommandCredentials(DefCommand command) {
        this.command = command;
    }

    @Override
    public String getAppleId() {
        return command.appleId;
    }

    @Override
    public String getPassword() {
        return command.passwordForAppleId;
    }

    @Override
    public String getTeamId() {
        return command.teamId;
    }

    @Override
    public String getP12Pwd() {
        return command.p12Pwd;
    }
}
