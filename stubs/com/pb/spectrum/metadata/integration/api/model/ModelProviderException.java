package com.pb.spectrum.metadata.integration.api.model;

/*
 * Stand-in for the host platform's API: failure of a model operation.
 */
public class ModelProviderException extends Exception {

    public ModelProviderException(String message) {
        super(message);
    }

    public ModelProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
