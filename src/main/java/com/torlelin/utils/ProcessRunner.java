/*
 * Starts external processes and gathers their stdout and stderr into an OutputBuffer. runAndWait
 * starts a process, hands output collection to the TaskExecutor and waits with an optional
 * timeout; runProcess and runWithTimeout build on it. startProcess instead submits a ProcessTask
 * that reads output into a ProcessHandle's buffer and reports to that handle. readOutput is the
 * shared reading path: it starts a StreamReader for each selected stream, waits on the stdout one,
 * and closes the streams at the end. The instance is a lazily created singleton chosen by
 * platform.
 */
package com.torlelin.utils;

import com.torlelin.logging.LambdaLogger;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.concurrent.TaskExecutor;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.mutable.MutableObject;

public abstract class ProcessRunner {
    public static final Duration defaultTimeout = Duration.ofSeconds(10);
    /**
     * Created on the first getInstance() call; the subclass supplies the adb file name.
     */
    private static Lazy<ProcessRunner> instance = Lazy.of(() ->
            Platform2.isOsx() ? new OsxProcessRunner() : new DefaultProcessRunner());
    private final File binDir = new File(System.getProperty("user.dir"), "bin");
    private final File adbFile = new File(binDir, "adb");
    final LambdaLogger log = LambdaLogger.getLogger(AdbLocator.class);
    /**
     * Overwritten by each runAndWait call and used by readOutput when no handle is given, so
     * concurrent runs on this shared instance see the latest value.
     */
    private Duration timeout = Duration.ofDays(365);

    public static ProcessRunner getInstance()
    {
        return instance.get();
    }
    
    public File getAdbFile()
    {
        return adbFile;
    }
    
    public String getAdbPath()
    {
        return new File(adbFile, getAdbFileName()).getAbsolutePath();
    }

    /**
     * Returns the exception that ended the run, a TimeoutException on timeout, or null on success;
     * output is read while the process runs but not collected.
     */
    public Exception runWithTimeout(ProcessBuilder process, Duration timeout)
    {
        return runAndWait(process, timeout, OutputMode.BOTH, new MutableObject<>());
    }
    
    public ProcessOutput runProcess(ProcessBuilder process, OutputMode outputMode, Duration timeout)
    {
        MutableObject<Future<ProcessOutput>> outputRef = new MutableObject<>(null);
        // Output is returned only when the wait succeeded; on a timeout or failure this returns
        // null and the process is left running.
        if (runAndWait(process, timeout, outputMode, outputRef) == null) return Safely.get(() -> outputRef.getValue().get(), ex -> null);
        return null;
    }

    public Process startProcess(ProcessBuilder builder, OutputMode outputMode, ProcessHandle pHandle)
    {
        Process result = null;
        try
        {
            // If start or submit throws, the handle gets an ErrorResult, which stops it, and null
            // is returned.
            result = builder.start();
            TaskExecutor.getInstance().submit(commandLine(builder), new ProcessTask(this, result, outputMode, builder, pHandle));
            pHandle.processRef.set(result);
        }
        catch(Exception ex)
        {
            pHandle.setResult(new ErrorResult(ex));
        }
        return result;
    }
    
    public ProcessOutput collectOutput(Process process, OutputMode outputMode, ProcessBuilder pBuilder)
    {
        // Without a handle, readOutput uses a new buffer and waits on stdout only once, bounded by
        // the runner's timeout.
        return readOutput(process, outputMode, pBuilder, null);
    }

    public static String commandLine(ProcessBuilder pBuilder)
    {
        // Arguments are joined with single spaces and no quoting; for example, [adb, devices]
        // gives "adb devices".
        return Joiner.on(' ').join(pBuilder.command());
    }

    protected abstract String getAdbFileName();

    private Exception runAndWait(ProcessBuilder builder, Duration timeout, OutputMode outputMode, MutableObject<Future<ProcessOutput>> outputRef)
    {
        try
        {
            this.timeout = timeout;            
            Process process = builder.start();
            // The output is read while the process runs, so a process that fills its pipe is not stopped.
            outputRef.setValue(TaskExecutor.getInstance().submit(commandLine(builder), () -> collectOutput(process, outputMode, builder)));

            // A null timeout waits indefinitely; on expiry the exception is returned rather than
            // thrown, and the process is not destroyed.
            if (timeout != null)
            {
                if (!process.waitFor(timeout.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS))
                {
                    String errorMsg = "Process " + commandLine(builder) + " has not finished in " + timeout;
                    log.error(errorMsg);
                    return new TimeoutException(errorMsg);
                }
            }
            else process.waitFor();

            return null;
        }
        catch (Exception ex)
        {
            log.warnLazy(() -> "An exception occurred while running " + commandLine(builder));

            return ex;
        }
    }
    
    static OutputBuffer newBuffer()
    {
        // Passes 128 * 1024 = 131072 to each new OutputBuffer.
        return new OutputBuffer(128 * 1024);
    }

    final ProcessOutput readOutput(Process process, OutputMode outputMode, ProcessBuilder pBuilder, ProcessHandle phandle)
    {
        String cmdLine = commandLine(pBuilder);
        List<InputStream> streams = new ArrayList<>(2);
        // With a handle, its buffer is shared, so the handle's condition can inspect the output
        // while it arrives.
        OutputBuffer buffer = phandle == null ? newBuffer() : phandle.buffer;

        try
        {
            Future<?> stdoutReader = null;

            if (outputMode.includes(OutputMode.STDOUT))
            {
                stdoutReader = readStreamAsync(process.getInputStream(), buffer, "stdout", cmdLine, process);
                streams.add(process.getInputStream());
            }

            // The stderr reader is started but never awaited; its stream is only closed in the
            // finally block.
            if (outputMode.includes(OutputMode.STDERR))
                Safely.run(() ->
                {
                    readStreamAsync(process.getErrorStream(), buffer, "stderr", cmdLine, process);
                    streams.add(process.getErrorStream());
                },
                        ex -> log.errorLazy(() -> "Reading stderr stream of " +
                                cmdLine + " has caused an exception", ex));

            if (stdoutReader != null) {

                // Publishing the streams lets terminate() close them from another thread.
                if (phandle != null)
                    phandle.streamsRef.set(streams);

                boolean canTryAgain;

                // Each wait lasts the handle's check period, with a floor of 1 ms because the
                // handle starts at Duration.ZERO; for example, a 500 ms period waits in 500 ms
                // chunks until stdout is fully read or the handle is stopped.
                do
                {
                    // without a handle the lookup fails and the runner's own timeout is used
                    long timeoutMs = Math.max(Safely.get(() -> phandle.timeoutRef.get(), ex -> timeout).toMillis(), 1);
                    canTryAgain = false;

                    try
                    {
                        stdoutReader.get(timeoutMs, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException ex)
                    {
                        // Without a handle, a timeout ends the waiting at once; with one, waiting
                        // resumes until the handle is stopped.
                        canTryAgain = (phandle == null) ? false : phandle.shouldRetry();
                    } catch (ExecutionException ex)
                    {
                        log.errorLazy(() -> "Reading stdout stream of " +
                                cmdLine + " has caused an exception", ex);
                    }
                }
                while (canTryAgain);
            }
        }
        catch (InterruptedException ex)
        {
            log.errorLazy(() -> cmdLine + " has been interrupted", ex);
        }
        finally
        {
            // The streams are closed whether reading finished, timed out or was interrupted.
            closeStreams(streams, log);
        }

        // Returns whatever the buffer holds at this point, even if reading was cut short.
        return buffer.getOutput();
    }

    static void closeStreams(Iterable<InputStream> streams, LambdaLogger log)
    {
        if (streams != null)
            for (InputStream is : streams)
                StringHelper.closeQuietly(is, log);
    }

    private Future<?> readStreamAsync(InputStream inputStream, OutputBuffer buffer, String streamName, String cmdLine, Process associatedProcess)
    {
        // The task is named after the stream and the command line, for example "stdout of adb
        // devices".
        return TaskExecutor.getInstance().submit(
                streamName + " of " + cmdLine,
                new StreamReader(this, inputStream, buffer, associatedProcess));
    }
}
