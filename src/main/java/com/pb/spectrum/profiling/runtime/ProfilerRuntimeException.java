package com.pb.spectrum.profiling.runtime;

import com.pb.spectrum.profiling.common.ProfilingException;

/**
 * Carries failures of profile run operations up to callers of the runtime manager.
 */
public class ProfilerRuntimeException extends ProfilingException
{
    /**
     * Construct a ProfilerRuntimeException from the cause.
     * @param cause The cause of the exception.
     */
    public ProfilerRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public ProfilerRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Builds an exception with a message and a null cause.
     */
    public ProfilerRuntimeException(String message)
    {
        super(message, null);
    }
}
