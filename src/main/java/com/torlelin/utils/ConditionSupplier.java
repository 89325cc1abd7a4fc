/*
 * Evaluates a handle's output predicate for ProcessHandle.waitForResult, returning the taken
 * output when the predicate accepts it and null otherwise.
 */
package com.torlelin.utils;

import java.util.function.Predicate;
import java.util.function.Supplier;

class ConditionSupplier implements Supplier 
{
    final ProcessHandle handle;
    final Predicate condition;
    
    ConditionSupplier(ProcessHandle handle, Predicate condition)
    {
        this.handle = handle;
        this.condition = condition;
    }

    public ProcessOutput evaluate() 
    {
        try
        {
            // Holding the write lock across both the test and takeOutput makes them see the same
            // buffer contents.
            handle.buffer.writeLock();
            boolean accepted = (boolean)condition.test(handle.buffer);
            ProcessOutput result = handle.buffer.takeOutput();   
            return accepted ? result : null;
        }
        finally
        {
            handle.buffer.writeUnlock();
        }
    }

    @Override
    public Object get() 
    {
        return evaluate();
    }
}
