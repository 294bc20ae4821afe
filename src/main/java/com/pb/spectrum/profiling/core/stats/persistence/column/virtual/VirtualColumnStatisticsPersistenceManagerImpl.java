/*
 * Stores virtual column statistic entities and reads them back by table run through an entity
 * manager that is injected by setter. The setter has to run before initialize, which registers the
 * entity class, and both have to run before any store or fetch. Both fetches hand a clause to the
 * private select helper, which builds a statement for the entity class, runs it as a query and
 * returns the matches as a list.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column.virtual;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Stores virtual column statistics through the entity manager.
 */
public class VirtualColumnStatisticsPersistenceManagerImpl implements VirtualColumnStatisticsPersistenceManager {

    /**
     * Set only through setEntityManager. Every other method dereferences it, so calling any of
     * them before injection throws a NullPointerException.
     */
    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(VirtualColumnStatisticsEntity.class);
    }

    /**
     * rollbackFor = Exception.class makes Spring roll back on checked exceptions too, not only on
     * its default of unchecked ones.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void persistStatistics(VirtualColumnStatisticsEntity virtualColumnStatisticsEntity) {
        entityManager.persist(virtualColumnStatisticsEntity);
    }

    @Override
    public VirtualColumnStatisticsEntity fetchStatisticsByStatId(String profileTableRuntimeId, String statsId)
            throws ProfilingException {
        // Both the run id and the statistic id must match. The strings "profileTableRuntimeId" and
        // "statisticsID" are the property names the query matches on, so they must stay in step
        // with the stored entity's property names.
        List<VirtualColumnStatisticsEntity> results = select(StatementBuilder.and(
                StatementBuilder.eq("profileTableRuntimeId", profileTableRuntimeId),
                StatementBuilder.eq("statisticsID", statsId)));
        if (results.isEmpty()) {
            throw new ProfilingException("No virtual column statistic " + statsId + " in table run "
                    + profileTableRuntimeId);
        }
        // When several rows match, the first one in the query's result is returned. No ordering is
        // requested, so which row that is depends on the store.
        return results.get(0);
    }

    @Override
    public List<VirtualColumnStatisticsEntity> fetchStatistics(String profileTableRuntimeId) {
        // A run with no statistics gives an empty list, not an exception.
        return select(StatementBuilder.eq("profileTableRuntimeId", profileTableRuntimeId));
    }

    private List<VirtualColumnStatisticsEntity> select(Clause clause) {
        Select select = entityManager.createStatementBuilder().select(VirtualColumnStatisticsEntity.class)
                .where(clause);
        Query<VirtualColumnStatisticsEntity> query = entityManager.createQuery(select);
        return query.execute().asList();
    }
}
