package com.g1.dcg.license;

/*
 * Stand-in for the host platform's API: a refused licence check.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }
}
