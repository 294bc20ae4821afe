/*
 * Set the entity manager, then call initialize() to register ColumnStatisticsEntity before any
 * persist or fetch. Both fetches build an AND of equality clauses on entity field names and run it
 * through the private select helper; the three-key form throws when nothing matches and otherwise
 * returns the first match.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Stores column statistics through the entity manager.
 */
public class ColumnStatisticsPersistenceManagerImpl implements ColumnStatisticsPersistenceManager {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(ColumnStatisticsEntity.class);
    }

    /**
     * Rolls back on checked exceptions as well as runtime ones when called through a Spring
     * transactional proxy.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void persistStatistics(ColumnStatisticsEntity columnStatisticsEntity) {
        entityManager.persist(columnStatisticsEntity);
    }

    @Override
    public ColumnStatisticsEntity fetchStatistics(String profileTableRuntimeId, String columnName, String statsId)
            throws ProfilingException {
        // Clause names are the entity's Java field names, not its @Property names.
        List<ColumnStatisticsEntity> results = select(StatementBuilder.and(
                StatementBuilder.eq("profileTableRuntimeId", profileTableRuntimeId),
                StatementBuilder.eq("columnName", columnName),
                StatementBuilder.eq("statisticsID", statsId)));
        if (results.isEmpty()) {
            throw new ProfilingException("No statistic " + statsId + " for column " + columnName
                    + " in table run " + profileTableRuntimeId);
        }
        // If several entities share run, column and id, the first the query returns wins.
        return results.get(0);
    }

    @Override
    public List<ColumnStatisticsEntity> fetchStatistics(String profileTableRuntimeId, String columnName) {
        // An empty list, not an exception, when the column has no statistics in the run.
        return select(StatementBuilder.and(
                StatementBuilder.eq("profileTableRuntimeId", profileTableRuntimeId),
                StatementBuilder.eq("columnName", columnName)));
    }

    private List<ColumnStatisticsEntity> select(Clause clause) {
        // The statement is tied to ColumnStatisticsEntity, so every result comes back typed as
        // that entity.
        Select select = entityManager.createStatementBuilder().select(ColumnStatisticsEntity.class).where(clause);
        Query<ColumnStatisticsEntity> query = entityManager.createQuery(select);
        return query.execute().asList();
    }
}
