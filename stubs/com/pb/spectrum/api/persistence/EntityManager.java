package com.pb.spectrum.api.persistence;

import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

/*
 * Stand-in for the host platform's API: stores @NodeEntity objects by their @Id. Property names in
 * statements are the entities' Java field names.
 */
public interface EntityManager {

    void registerEntity(Class<?> entityClass);

    /**
     * Inserts the entity, or replaces the stored one with the same id, and returns it with a
     * generated id where its @Id asks for one.
     */
    <T> T persist(T entity);

    <T> T find(Class<T> entityClass, Object id);

    void remove(Class<?> entityClass, Object id);

    void remove(Delete delete);

    void update(Update update);

    StatementBuilder createStatementBuilder();

    <T> Query<T> createQuery(Select select);
}
