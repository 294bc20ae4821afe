package com.pb.spectrum.api.persistence;

import java.util.List;

/*
 * Stand-in for the host platform's API: the entities a query found.
 */
public interface ResultSet<T> extends Iterable<T> {

    List<T> asList();
}
