package com.torlelin.device.ios.profile.devportal.cli.commands;

import com.torlelin.device.ios.profile.devportal.api.Credentials;

/**
 * Exposes the P12Command's current field values as Credentials, read at call time.
 */
class P12CommandCredentials implements Credentials {
    final P12Command this$0;

    P12CommandCredentials(P12Command this$0) {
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
