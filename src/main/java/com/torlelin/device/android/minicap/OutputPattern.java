/*
 * Named regular expressions, each compiled once per constant, for parsing device shell and minicap
 * output such as display sizes, server start-up, process lists, rotation and orientation.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.utils.CompiledRegex;

import java.util.regex.Pattern;

enum OutputPattern {

    DISPLAY_SIZE("init=\\d+x\\d+"),
    CUR_DISPLAY_SIZE("cur=\\d+x\\d+"),
    INIT_DISPLAY_SIZE("init=\\d+x\\d+"),

    DISPLAY_WIDTH("DisplayWidth=\\d+"),
    DISPLAY_HEIGHT("DisplayHeight=\\d+"),

    /**
     * Must end with the listening lines for minicap, then minicap_config, after the encoder
     * allocation line; TRACE lines may come between.
     */
    SERVER_STARTED(".*\\r?\\nINFO: \\[[^\\]]+\\] \\(.*\\.cpp:\\d+\\) Allocating \\d+ bytes for JPG encoder\\s*(TRACE: \\[[^\\]]+\\] [^:]+:\\d+\\s+)*" + serverListening("minicap") + serverListening("minicap_config") + "$"),

    /**
     * Group 1 captures the PID column of a shell-owned process line whose command is minicap or
     * minicap-nopie.
     */
    GREP_MINICAP("shell\\s+(\\d+)\\s+\\d+\\s+\\d+\\s+\\d+\\s+[0-9a-zA-Z_\\-]+\\s+[0-9a-f]+\\s+[A-Z]\\s+(.*\\/)?minicap(-nopie)?(\\s|$)"),

    GET_ROTATION(".*\"rotation\"\\s*:\\s*(\\d+).*"),

    /**
     * Accepts a header possibly cut short, such as *, *9 or *90*.
     */
    MONITOR_ORIENTATION_HEADER_OR_PART_OF_IT("^\\*\\d*(\\d\\*)?$"),
    /**
     * Group 1 captures the digits between the asterisks.
     */
    MONITOR_ORIENTATION_BEGINNING("^\\*(\\d+)\\*(P|L)+");

    private CompiledRegex pattern;

    OutputPattern(String pattern) {
        this.pattern = CompiledRegex.of(pattern);
    }

    public Pattern getPattern() {
        return pattern.getPattern();
    }

    //matches the log lines of the given server having started listening
    private static String serverListening(String server) {
        return "INFO: \\[[^\\]]+\\] \\(.*\\.cpp:\\d+\\) Server '" + server + "' has started listening to ((its socket)|(port '\\d+'))\\.\\s*(TRACE: \\[[^\\]]+\\] [^:]+:\\d+\\s+)*";
    }
}
