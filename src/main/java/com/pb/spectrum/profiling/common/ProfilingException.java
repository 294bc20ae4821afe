package com.pb.spectrum.profiling.common;

/**
 * Checked exception for failures of the profiling module.
 */
public class ProfilingException extends Exception {

    public ProfilingException(String message) {
        super(message);
    }

    public ProfilingException(Throwable cause) {
        super(cause);
    }

    public ProfilingException(String message, Throwable cause) {
        super(message, cause);
    }
}
