/*
 * Background task for startProcess: it reads the process output into the handle's buffer through
 * readOutput, then reports an EndOfOutputResult to the handle, or an ErrorResult if reading
 * throws.
 */
package com.torlelin.utils;

import java.util.concurrent.Callable;

class ProcessTask implements Callable
{
    final Process process;
    final OutputMode outputMode;
    final ProcessBuilder builder;
    final ProcessHandle handle;
    final ProcessRunner runner;
    
    ProcessTask(ProcessRunner runner, Process process, OutputMode outputMode, ProcessBuilder builder, ProcessHandle handle)
    {
        this.runner = runner;
        this.process = process;
        this.outputMode = outputMode;
        this.builder = builder;
        this.handle = handle;
    }

    public ProcessOutput execute()
    {
        try
        {
            ProcessOutput result = runner.readOutput(process, outputMode, builder, handle);
            // The handle keeps this result until waitForResult consumes it.
            handle.setResult(new EndOfOutputResult(result));
            return result;
        }
        catch (Exception ex)
        {
            runner.log.errorLazy(() -> "An exception occurred while running " + ProcessRunner.commandLine(builder), ex);
            handle.setResult(new ErrorResult(ex));
            // Null signals failure to whoever reads the Future; the handle already holds the
            // error.
            return null;
        }
    }

    @Override
    public Object call() 
    {
        return execute();
    }
}
