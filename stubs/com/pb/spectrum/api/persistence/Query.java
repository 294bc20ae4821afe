package com.pb.spectrum.api.persistence;

/*
 * Stand-in for the host platform's API: a select ready to run.
 */
public interface Query<T> {

    ResultSet<T> execute();
}
