/*
 * Answers SSH keyboard-interactive challenges for the ch.ethz.ssh2 library. Any prompt beginning
 * with "password:", in any letter case, gets the password held in the SshTerminal settings. Every
 * other prompt gets an empty string after a console message.
 */
package com.torlelin.image.agent.iphone;

import ch.ethz.ssh2.InteractiveCallback;

///////////////////////////////////////////////////////////////////////////////
////////////////////////// PasswordChallengeResponder /////////////////////////
///////////////////////////////////////////////////////////////////////////////
class PasswordChallengeResponder implements InteractiveCallback {
    final SshTerminal settings;

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////// PasswordChallengeResponder //////////////////////
    ///////////////////////////////////////////////////////////////////////////
    PasswordChallengeResponder(SshTerminal settings) {
        this.settings = settings;
    }

    ///////////////////////////////////////////////////////////////////////////
    ////////////////////////////// replyToChallenge ///////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompts,
            boolean[] echo) {
        // The reply has exactly numPrompts entries in prompt order, so prompts must hold at least
        // that many elements; with numPrompts 0 an empty array comes back.
        String[] response = new String[numPrompts];
        for (int t = 0; t < numPrompts; t++) {
            // Lower-casing lets "Password:" and "PASSWORD:" match, but "Enter password:" does not,
            // because only the start of the prompt is tested.
            if (prompts[t].toLowerCase().startsWith("password:")) {
                response[t] = settings.password;
            } else {
                System.out.print("SSH client - Unknown prompt type returned (" + prompts[t] + ")\n");
                response[t] = "";
            }
        }
        return response;
    }
}
