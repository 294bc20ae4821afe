package com.pb.spectrum.api.metadata.connection;

/*
 * Stand-in for the host platform's API: failure to configure a connection.
 */
public class ResourceConnectionException extends Exception {

    public ResourceConnectionException(String message) {
        super(message);
    }
}
