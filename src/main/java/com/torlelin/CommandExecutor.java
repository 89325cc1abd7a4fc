package com.torlelin;

/**
 * One step of an agent command, run by the Controller, which records its failure as the command's
 * status.
 */
@FunctionalInterface
public interface CommandExecutor {
    /**
     * Declared to throw Exception so a step need not wrap its checked failures.
     */
    void execute() throws Exception;
}
