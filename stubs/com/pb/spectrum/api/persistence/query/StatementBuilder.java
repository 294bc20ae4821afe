package com.pb.spectrum.api.persistence.query;

import com.pb.spectrum.api.persistence.Update;

import java.util.Arrays;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/*
 * Stand-in for the host platform's API: builds statements and the clauses they match by.
 */
public abstract class StatementBuilder {

    public abstract Select select(Class<?> entityClass);

    public abstract Update update(Class<?> entityClass);

    public abstract Delete delete(Class<?> entityClass);

    /**
     * Every clause is also a {@code Predicate<BiPredicate<String, Object>>}: the entity manager tests
     * it with "the entity's field (by Java field name) equals this value".
     */
    private interface Match extends Clause, Predicate<BiPredicate<String, Object>> {
    }

    public static Clause eq(String fieldName, Object value) {
        return (Match) fieldEquals -> fieldEquals.test(fieldName, value);
    }

    public static Clause and(Clause... clauses) {
        return (Match) fieldEquals -> Arrays.stream(clauses).allMatch(c -> ((Match) c).test(fieldEquals));
    }

    public static Clause in(String fieldName, Object... values) {
        return (Match) fieldEquals -> Arrays.stream(values).anyMatch(v -> fieldEquals.test(fieldName, v));
    }
}
