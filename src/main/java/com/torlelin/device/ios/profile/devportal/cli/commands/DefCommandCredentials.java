package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.torlelin.device.ios.profile.devportal.api.Credentials;

/**
 * Exposes the DefCommand's current field values as Credentials; each getter reads the field
 * at call time, not a snapshot.
 */
class DefCommandCredentials implements Credentials {
    final DefCommand this$0;

    DefCommandCredentials(DefCommand this$0) {
        this.this$0 = this$0;
    }

    @Override
    public String getAppleId() {
        return this$0.appleId;
    }

    @Override
    public String getPassword() {
        return this$0.passwordForAppleId;
    }

    @Override
    public String getTeamId() {
        return this$0.teamId;
    }

    @Override
    public String getP12Pwd() {
        return this$0.p12Pwd;
    }
}
