/*
 * Stores table-level statistic entities and reads them back by table run, using the same pattern
 * as the virtual column manager. The entity manager is injected by setter, and initialize
 * registers the entity class before use. The list fetch and the single fetch both build a clause
 * and pass it to the private select helper, which queries the entity class and returns every match
 * as a list.
 */
package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 * Stores table statistics through the entity manager.
 */
public class TableStatisticsPersistenceManagerImpl implements TableStatisticsPersistenceManager {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(TableStatisticsEntity.class);
    }

    /**
     * Rolls back on any Exception, checked ones included, rather than only on Spring's default of
     * unchecked exceptions.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void persistStatistics(TableStatisticsEntity tableStatisticsEntity) {
        entityManager.persist(tableStatisticsEntity);
    }

    @Override
    public List<TableStatisticsEntity> fetchStatistics(String profileTableRuntimeId) {
        // Returns an empty list for a run that has no table statistics.
        return select(StatementBuilder.eq("profileTableRuntimeId", profileTableRuntimeId));
    }

    @Override
    public TableStatisticsEntity fetchStatistics(String profileTableRuntimeId, String statsId)
            throws ProfilingException {
        // The property names in these clauses have to match the names the entity is stored under,
        // or the lookup finds nothing and throws.
        List<TableStatisticsEntity> results = select(StatementBuilder.and(
                StatementBuilder.eq("profileTableRuntimeId", profileTableRuntimeId),
                StatementBuilder.eq("statisticsID", statsId)));
        if (results.isEmpty()) {
            throw new ProfilingException("No table statistic " + statsId + " in table run " + profileTableRuntimeId);
        }
        // When more than one statistic matches, the first result is taken, in whatever order the
        // store returns them.
        return results.get(0);
    }

    /**
     * Shared by both fetches. The clause is the only part that differs between them.
     */
    private List<TableStatisticsEntity> select(Clause clause) {
        Select select = entityManager.createStatementBuilder().select(TableStatisticsEntity.class).where(clause);
        Query<TableStatisticsEntity> query = entityManager.createQuery(select);
        return query.execute().asList();
    }
}
