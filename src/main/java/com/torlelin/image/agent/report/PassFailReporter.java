package com.torlelin.image.agent.report;

/**
 * The reporter whose verdict (every step passed) is pushed to the reporting server.
 */
public class PassFailReporter extends ReportEntry {
    public PassFailReporter() {
        // "passfail" is also the name ReporterFactory maps to this class.
        super("passfail");
    }
}
