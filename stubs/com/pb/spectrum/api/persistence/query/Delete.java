package com.pb.spectrum.api.persistence.query;

/*
 * Stand-in for the host platform's API: deletes the entities of a class that match a clause.
 */
public interface Delete {

    Delete where(Clause clause);
}
