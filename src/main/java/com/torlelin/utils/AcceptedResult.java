/*
 * Result wrapping process output that the handle's condition accepted; its status is always
 * ACCEPTED.
 */
package com.torlelin.utils;

public class AcceptedResult extends Result {
    public AcceptedResult(ProcessOutput result)
    {
        super(result);
    }

    @Override
    public ExitStatus getStatus()
    {
        return ExitStatus.ACCEPTED;
    }
}
