/*
 * Coordinates one started process with a caller waiting for its outcome. ProcessRunner's reader
 * task fills the shared buffer and reports end or failure through setResult. Meanwhile
 * waitForResult polls for that result and, once per check period, tests the predicate set by
 * setCondition against the buffer. A result that is not accepted stops the handle, which ends the
 * runner's retry loop through shouldRetry; terminate closes the recorded streams and destroys the
 * process.
 */
package com.torlelin.utils;

import com.torlelin.logging.LambdaLogger;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.concurrent.Poller;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ProcessHandle implements Poller
{
    private static final LambdaLogger log = LambdaLogger.getLogger(ProcessHandle.class);
    private final AtomicReference<Supplier<ProcessOutput>> conditionRef = new AtomicReference<>(null);
    private final AtomicReference<Result> resultRef = new AtomicReference<>(null);
    final OutputBuffer buffer;
    private final AtomicReference<Long> pollInterval = new AtomicReference<>(100L);
    /**
     * Set to the check period by waitForResult; readOutput also uses it as the length of each wait
     * on the stdout reader.
     */
    final AtomicReference<Duration> timeoutRef = new AtomicReference<>(Duration.ZERO);
    private final AtomicReference<File> fileRef = new AtomicReference<>();
    private final StartGate stopper = new StartGate(true);
    final AtomicReference<List<InputStream>> streamsRef = new AtomicReference<>();
    final AtomicReference<Process> processRef = new AtomicReference<>();
    
    public ProcessHandle()
    {
        buffer = ProcessRunner.newBuffer();
    }

    public void setCondition(Predicate<OutputBuffer> predicate)
    {
        conditionRef.set(new ConditionSupplier(this, predicate));
    }
    
    public Result waitForResult(Duration checkPeriod, Duration timeout)
    {
        stopper.tryStart();
        timeoutRef.set(checkPeriod);
        Duration currentTime = Duration.now();
        Duration lastCheck =  currentTime;
        
        // The timeout counts from the start of the call; for example, with a 500 ms checkPeriod
        // and a 2 s timeout the condition is tested roughly every 500 ms, and the first test comes
        // once 500 ms have passed.
        while (!timeout.hasElapsedSince(currentTime))
        {
            if (resultRef.get() != null)
                return resultRef.getAndSet(null);
            
            if (timeoutRef.get().hasElapsedSince(lastCheck) && conditionRef.get() != null)
            {
                lastCheck = Duration.now();
                ProcessOutput stdio = conditionRef.get().get();
                
                if (stdio != null)
                    return new AcceptedResult(stdio);
            }
            
            ThreadWaits.sleep(pollInterval.get());
        }
        
        return new TimeoutResult(buffer.getOutput());
    }

    @Override
    public void stop()
    {
        stopper.stop();
    }

    void setResult(Result result)
    {
        if (result.getStatus() == ExitStatus.END_OF_OUTPUT && fileRef.get() != null)
        {
            conditionRef.get();
            result = new EndOfOutputResult(fileRef.get());
        }
        
        resultRef.set(result);
        
        if (result.getStatus() != ExitStatus.ACCEPTED)
            stop();
    }
    
    public void terminate()
    {
        ProcessRunner.closeStreams(streamsRef.get(), log);
        // An exception from destroy, including one raised when no process was recorded, goes to
        // the handler and is logged as a warning.
        Safely.run(() -> processRef.get().destroy(), ex -> log.warnLazy(() -> "Failed to kill a process"));
    }

    final boolean shouldRetry()
    {
        return !stopper.isStopped();
    }
}
