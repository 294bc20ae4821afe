/*
 * Stores and queries profile run records, per-table run records and a counter record through an
 * injected entity manager. setEntityManager must be called before initialize, which registers the
 * three entity classes that the other methods work with. Each read builds a select with the
 * manager's statement builder, executes it and returns the list, the first match or a value picked
 * in memory. Writes are annotated to run in transactions that roll back on any exception.
 * getNextSequenceNumber reads the stored counter and writes it back incremented, serialized within
 * the process by a static lock that, inside a transaction, is held until the transaction
 * completes.
 */
package com.pb.spectrum.profiling.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class ProfilerRuntimePersistenceManagerImpl implements ProfilerRuntimePersistenceManager
{
    // shared by all calls so that sequence number updates within this VM are serialized
    private static final Lock SEQUENCE_NUMBER_LOCK = new ReentrantLock();

    /**
     * Set through setEntityManager and used by every method, so it must be set before initialize
     * or any query runs.
     */
    private EntityManager entityManager;

    public void setEntityManager (EntityManager em)
    {
        entityManager = em;
    }

    public void initialize ()
    {
        // Registers each entity type used by the statements below; this dereferences
        // entityManager, so setEntityManager has to come first.
        entityManager.registerEntity(ProfileRuntimeEntity.class);
        entityManager.registerEntity(ProfileRuntimeToTableEntity.class);
        entityManager.registerEntity(SequenceNumberEntity.class);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ProfileRuntimeEntity insertRuntimeEntity (ProfileRuntimeEntity entity)
    {
        // Returns the entity that persist hands back, not the argument itself.
        return entityManager.persist(entity);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ProfileRuntimeToTableEntity insertRuntimeToTableEntity (ProfileRuntimeToTableEntity entity)
    {
        return entityManager.persist(entity);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateRuntimeEntity(long profileRunId, String fieldName, Object value)
    {
        StatementBuilder builder = entityManager.createStatementBuilder();
        // fieldName is used as the property to set, so it must name a property of
        // ProfileRuntimeEntity; the where clause limits the update to the row or rows with this
        // profileRunId.
        Update updateStatement = builder.update(ProfileRuntimeEntity.class).set(fieldName, value)
                .where(StatementBuilder.eq("profileRunId", profileRunId));
        entityManager.update(updateStatement);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateRuntimeToTableEntity(String profileTableRuntimeId, String fieldName, Object value)
    {
        StatementBuilder builder = entityManager.createStatementBuilder();
        // Same pattern as updateRuntimeEntity, but for per-table rows keyed by the string
        // profileTableRuntimeId.
        Update updateStatement = builder.update(ProfileRuntimeToTableEntity.class).set(fieldName, value)
                .where(StatementBuilder.eq("profileTableRuntimeId", profileTableRuntimeId));
        entityManager.update(updateStatement);
    }

    @Override
    public ProfileRuntimeEntity getLatestProfileEntity(String profileId)
    {
        Select selectProfileEntity = entityManager.createStatementBuilder().select(ProfileRuntimeEntity.class)
                .where(StatementBuilder.eq("profileId", profileId));
        Query<ProfileRuntimeEntity> query = entityManager.createQuery(selectProfileEntity);
        ResultSet<ProfileRuntimeEntity> results = query.execute();
        ProfileRuntimeEntity latestProfileRuntimeEntity = null;
        List<ProfileRuntimeEntity> profileRuntimeEntityList = results.asList();
        // Picks the newest run in memory by start time; the comparison is strict, so on equal
        // start times the first row met is kept, and with no rows the result stays null.
        for (ProfileRuntimeEntity profileRuntimeEntity : profileRuntimeEntityList)
        {
            if ( (null == latestProfileRuntimeEntity) ||
                    (profileRuntimeEntity.getStartTime() > latestProfileRuntimeEntity.getStartTime()) )
            {
                latestProfileRuntimeEntity = profileRuntimeEntity;
            }
        }
        return latestProfileRuntimeEntity;
    }

    @Override
    public List<ProfileRuntimeEntity> getOldProfileEntitiesHavingIndex(String profileId, int threshold)
    {
        Clause profileIdClause = StatementBuilder.eq("profileId", profileId);
        Clause indexExistClause = StatementBuilder.eq("indexExist", true);

        // The subList below takes its leading rows as the old ones, so it relies on this
        // completedTime ordering.
        Select selectProfileEntity = entityManager.createStatementBuilder()
                .select(ProfileRuntimeEntity.class).orderBy("completedTime")
                .where(StatementBuilder.and(profileIdClause, indexExistClause));
        Query<ProfileRuntimeEntity> query = entityManager.createQuery(selectProfileEntity);
        ResultSet<ProfileRuntimeEntity> results = query.execute();
        // Stays null unless more than threshold runs match, so callers get null rather than an
        // empty list when nothing is old enough.
        List<ProfileRuntimeEntity> oldProfileRuntimeEntities = null;
        List<ProfileRuntimeEntity> profileRuntimeEntityList = results.asList();

        if (null != profileRuntimeEntityList && profileRuntimeEntityList.size() > 0)
        {
            int existingEntities = profileRuntimeEntityList.size();

            // Example: with 7 matching runs and threshold 5, subList(0, 2) returns the first two
            // in completedTime order and leaves out the latest 5; with 5 or fewer runs the result
            // is null. The sublist is a view backed by the query's list, not a copy.
            if (existingEntities > threshold)
            {
                /**
                 * if existingEntities is more than the configured threshold limit
                 * then consider only the oldest bucket and return all but latest X entities
                 * where X = threshold value
                 *
                 * oldProfileRuntimeEntities contains all the old profile runs with index files,
                 * the latest X records will not be present in this list.
                 */
                oldProfileRuntimeEntities = profileRuntimeEntityList.subList(0, existingEntities - threshold);
            }
        }

        return oldProfileRuntimeEntities;
    }


    /**
     * Returns the list of runs for a ProfileConfiguration Id
     *
     * @param profileId
     * @return
     */
    @Override
    public List<ProfileRuntimeEntity> getProfileEntities(String profileId)
    {
        // Returns all runs stored for this profile id, in whatever order the query yields.
        Select selectProfileEntity = entityManager.createStatementBuilder().select(ProfileRuntimeEntity.class)
                .where(StatementBuilder.eq("profileId", profileId));
        Query<ProfileRuntimeEntity> query = entityManager.createQuery(selectProfileEntity);
        ResultSet<ProfileRuntimeEntity> results = query.execute();
        return results.asList();
    }

    /**
     * Returns list of profile runs for profile configuration Ids
     *
     * @param profileIds
     * @return
     */
    @Override
    public List<ProfileRuntimeEntity> getProfileEntities(List<String> profileIds)
    {
        // With ids given, one query runs per id and the results are concatenated in id order, so a
        // repeated id adds its runs twice; a null or empty list instead selects every run of every
        // profile.
        if (null != profileIds && 0 != profileIds.size())
        {
            List<ProfileRuntimeEntity> profileRuntimeEntities = new ArrayList<>();
            for (String profileId : profileIds)
            {
                profileRuntimeEntities.addAll(getProfileEntities(profileId));
            }
            return profileRuntimeEntities;
        }
        else
        {
            Select selectProfileEntity = entityManager.createStatementBuilder().select(ProfileRuntimeEntity.class);
            Query<ProfileRuntimeEntity> query = entityManager.createQuery(selectProfileEntity);
            ResultSet<ProfileRuntimeEntity> results = query.execute();
            return results.asList();
        }
    }

    @Override
    public List<ProfileRuntimeToTableEntity> getProfileRuntimeTableEntities(long profileRunId)
    {
        // Returns the per-table rows belonging to one run.
        Select selectProfileEntity = entityManager.createStatementBuilder().select(ProfileRuntimeToTableEntity.class)
                .where(StatementBuilder.eq("profileRunId", profileRunId));
        Query<ProfileRuntimeToTableEntity> query = entityManager.createQuery(selectProfileEntity);
        ResultSet<ProfileRuntimeToTableEntity> results = query.execute();
        return results.asList();
    }

    @Override
    public ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId)
    {
        Select selectProfileEntity = entityManager.createStatementBuilder().select(ProfileRuntimeEntity.class)
                .where(StatementBuilder.eq("profileRunId", profileRunId));
        Query<ProfileRuntimeEntity> query = entityManager.createQuery(selectProfileEntity);
        ResultSet<ProfileRuntimeEntity> results = query.execute();
        // Returns the first matching row, or null when no run has this id.
        Iterator<ProfileRuntimeEntity> iterator = results.iterator();
        if (iterator.hasNext())
        {
            return iterator.next();
        }
        return null;
    }

    @Override
    public ProfileRuntimeToTableEntity getProfilerRuntimeTableEntity(long profileRunId, String modelName, String tableName)
    {
        // Matches on run id, table name and model name together; if several rows match, only the
        // first in result order is returned, and null when none do.
        Select selectProfileEntity = entityManager.createStatementBuilder()
                .select(ProfileRuntimeToTableEntity.class)
                .where(StatementBuilder.and(StatementBuilder.eq("profileRunId", profileRunId),
                        StatementBuilder.eq("tableName", tableName),
                        StatementBuilder.eq("modelName", modelName)));
        Query<ProfileRuntimeToTableEntity> query = entityManager.createQuery(selectProfileEntity);
        ResultSet<ProfileRuntimeToTableEntity> results = query.execute();
        List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntityList = results.asList();
        if (profileRuntimeToTableEntityList.size() < 1)
        {
            return null;
        }
        else
        {
            return profileRuntimeToTableEntityList.get(0);
        }
    }

    @Override
    public List<ProfileRuntimeToTableEntity> getProfilerRuntimeTableEntities(long profileRunId, String modelName)
    {
        Select selectProfileEntity = entityManager.createStatementBuilder().select(ProfileRuntimeToTableEntity.class)
                .where(StatementBuilder.and(StatementBuilder.eq("profileRunId", profileRunId),
                        StatementBuilder.eq("modelName", modelName)));
        Query<ProfileRuntimeToTableEntity> query = entityManager.createQuery(selectProfileEntity);
        ResultSet<ProfileRuntimeToTableEntity> results = query.execute();
        return results.asList();
    }

    @Override
    public List<ProfileRuntimeEntity> getProfilesByStatus(List<String> statuses)
    {
        // The and() wraps a single in-clause that matches runs whose status equals any of the
        // given values; statuses is dereferenced, so it must not be null.
        Select selectProfileEntity = entityManager.createStatementBuilder().select(ProfileRuntimeEntity.class)
                .where(StatementBuilder.and(StatementBuilder.in("status", statuses.toArray())));
        Query<ProfileRuntimeEntity> query = entityManager.createQuery(selectProfileEntity);
        ResultSet<ProfileRuntimeEntity> results = query.execute();
        return results.asList();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteProfileRuns(List<Long> profileRunIds)
    {
        // A null or empty list does nothing, so no delete is built with an empty in-list; the
        // statement removes only ProfileRuntimeEntity rows, not their per-table rows.
        if (profileRunIds != null && profileRunIds.size() > 0)
        {
            Delete delete = entityManager.createStatementBuilder().delete(ProfileRuntimeEntity.class)
                    .where(StatementBuilder.in("profileRunId", profileRunIds.toArray()));
            entityManager.remove(delete);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public long getNextSequenceNumber()
    {
    	// Lock is to make sure that no two calls of this method
    	// run at the same time within the same VM.
    	// This cannot handle the distributed case.
        Lock lock = SEQUENCE_NUMBER_LOCK;
        // The lock is taken before the synchronization is registered, so the afterCompletion
        // callback always has a held lock to release.
        lock.lock();
        // Inside a transaction the lock is held until it has committed or rolled back, so the
        // next call reads the committed number.
        boolean unlockAfterCompletion = TransactionSynchronizationManager.isSynchronizationActive();
        // When no transaction synchronization is active there is no completion callback, so the
        // finally block releases the lock right after the read and update instead.
        if (unlockAfterCompletion)
        {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization()
            {
                @Override
                public void afterCompletion(int status)
                {
                    // Runs once the surrounding transaction has committed or rolled back, whatever
                    // its status, so the lock is released on failure too.
                    lock.unlock();
                }
            });
        }
        try
        {
            Select selectSequenceNumberEntity = entityManager.createStatementBuilder().select(SequenceNumberEntity.class);
            Query<SequenceNumberEntity> query = entityManager.createQuery(selectSequenceNumberEntity);
            ResultSet<SequenceNumberEntity> results = query.execute();

            List<SequenceNumberEntity> sequenceNumberEntities = results.asList();
            // With no counter row yet, a row holding 1 is inserted and the number read back from
            // the persisted entity, 1, is returned.
            if (sequenceNumberEntities.size() == 0)
            {
                // this is the first entry in this table, so insert this record
                SequenceNumberEntity sequenceNumberEntity = new SequenceNumberEntity();
                sequenceNumberEntity.setSequenceNumber(1);
                sequenceNumberEntity = entityManager.persist(sequenceNumberEntity);
                return sequenceNumberEntity.getSequenceNumber();
            }
            else
            {
                // Only the first row is read. The update matches on the old value and the new
                // value is returned without checking how many rows changed, so for a stored 41
                // this sets 42 where the number is 41 and returns 42.
                SequenceNumberEntity sequenceNumberEntity = sequenceNumberEntities.get(0);
                long sequenceNumber = sequenceNumberEntity.getSequenceNumber();

                StatementBuilder builder = entityManager.createStatementBuilder();
                Update updateStatement = builder.update(SequenceNumberEntity.class)
                        .set("sequenceNumber", sequenceNumber + 1)
                        .where(StatementBuilder.eq("sequenceNumber", sequenceNumber));
                entityManager.update(updateStatement);
                return sequenceNumber + 1;
            }
        }
        finally
        {
            // Outside a transaction the lock is released here even when the query or update
            // throws; inside one, afterCompletion releases it instead.
            if (!unlockAfterCompletion)
            {
                lock.unlock();
            }
        }

    }
}
