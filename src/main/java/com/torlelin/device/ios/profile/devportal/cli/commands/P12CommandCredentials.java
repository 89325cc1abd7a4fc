/*
 * Adapter through which P12Command.act passes its command-line values to DeveloperPortal.createP12
 * by way of the Credentials interface; it holds only the command reference.
 */
package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.torlelin.device.ios.profile.devportal.api.Credentials;

/**
 * Exposes the P12Command's current field values as Credentials, read at call time.
 */
class P12CommandCredentials implements Credentials {
    final P12Command command;

    /**
     * The reference is not checked for null; a null command would fail only at the first getter
     * call.
     */
    P12CommandCredentials(P12Command command) {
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
