/*
 * Runs a task on its own single-thread executor and waits a bounded time for its result, keeping a
 * static map of named flags so a timed-out task can learn it was abandoned. callWithTimeout clears
 * the flag before waiting and sets it on timeout; the task is not cancelled and keeps running.
 */
package com.torlelin.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeoutRunner {
	private static Map<String, Boolean> flags = new HashMap<String, Boolean>();
	
    public static void runWithTimeout(Runnable runnable, long timeout, TimeUnit timeUnit, String flagName) throws InterruptedException, ExecutionException, TimeoutException {
        callWithTimeout(new RunnableAdapter(runnable), timeout, timeUnit, flagName);
    }

    /**
     * Returns true when no flag is stored, false when it is stored as false, and null when it is
     * stored as true.
     */
    public static synchronized Boolean getFlag(String key) {
    	if (!flags.containsKey(key)) return true;
    	if (!flags.get(key)) return false;
    	return null;
    }
    
    public static synchronized void removeFlag(String key) {
    	flags.remove(key);
    }
    
    /**
     * Keeps only the first value for a key until removeFlag clears it.
     */
    public static synchronized void setFlag(String key, Boolean value) {
    	if (!flags.containsKey(key)) flags.put(key, value);
    }
    
    public static <T> T callWithTimeout(Callable<T> callable, long timeout, TimeUnit timeUnit, String cancelFlagKey) throws InterruptedException, ExecutionException, TimeoutException {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> future = executor.submit(callable);
        executor.shutdown(); // This does not cancel the already-scheduled task.
        try {
        	removeFlag(cancelFlagKey);
            return future.get(timeout, timeUnit);
        }
        catch (TimeoutException e) {
        	setFlag(cancelFlagKey, true);
            throw e;
        }
        catch (ExecutionException e) {
            // An Error cause is rethrown unwrapped, an Exception cause keeps its
            // ExecutionException wrapper, anything else becomes IllegalStateException.
            Throwable t = e.getCause();
            if (t instanceof Error) { throw (Error) t; }
            else if (t instanceof Exception) { throw e; }
            else { throw new IllegalStateException(t); }
        }
    }

}
