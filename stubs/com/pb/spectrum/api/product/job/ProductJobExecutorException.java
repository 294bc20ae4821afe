package com.pb.spectrum.api.product.job;

/*
 * Stand-in for the host platform's API: failure of a job operation.
 */
public class ProductJobExecutorException extends Exception {

    public ProductJobExecutorException(String message) {
        super(message);
    }
}
