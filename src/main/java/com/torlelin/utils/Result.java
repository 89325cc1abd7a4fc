/*
 * Base for process outcomes: an arbitrary payload plus a status supplied by each subclass, printed
 * as the status, a colon and the payload.
 */
package com.torlelin.utils;

public abstract class Result
{
    public final Object result;
    
    protected Result(Object result)
    {
        this.result = result;
    }
    
    public abstract ExitStatus getStatus();

    @Override
    public String toString()
    {
        return getStatus().toString() + ": " + String.valueOf(result);
    }
}
