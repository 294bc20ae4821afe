package com.pb.spectrum.api.persistence.query;

/*
 * Stand-in for the host platform's API: selects the entities of a class.
 */
public interface Select {

    Select where(Clause clause);

    Select orderBy(String fieldName);
}
