package com.g1.cdq.util.xml;

/*
 * Stand-in for the host platform's API: failure to marshal or unmarshal XML.
 */
public class MarshallerException extends Exception {

    public MarshallerException(String message, Throwable cause) {
        super(message, cause);
    }
}
