package com.pb.spectrum.api.persistence.query;

/*
 * Stand-in for the host platform's API: a condition on an entity's fields.
 */
public interface Clause {
}
