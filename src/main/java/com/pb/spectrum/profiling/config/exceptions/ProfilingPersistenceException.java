/*
 * Exception for persistence failures in profiler configuration storage, offering the parent's
 * three constructor forms: cause only, message with cause, and message only.
 */
package com.pb.spectrum.profiling.config.exceptions;

import com.pb.spectrum.profiling.common.ProfilingException;

/**
 *         Class for persistence related exception.
 */
public class ProfilingPersistenceException extends ProfilingException {
    public ProfilingPersistenceException(Throwable cause) {
        super(cause);
    }

    public ProfilingPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProfilingPersistenceException(String message) {
        super(message);
    }

}
