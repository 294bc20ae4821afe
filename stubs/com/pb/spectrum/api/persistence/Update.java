package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Clause;

/*
 * Stand-in for the host platform's API: sets fields of the entities that match a clause.
 */
public interface Update {

    Update set(String fieldName, Object value);

    Update where(Clause clause);
}
