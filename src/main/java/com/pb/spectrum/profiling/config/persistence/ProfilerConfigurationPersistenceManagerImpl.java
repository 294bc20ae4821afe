/*
 * Stores profile entities through an injected entity manager. setEntityManager and then
 * initialize, which registers the entity class, must run before any other method. Create, delete
 * and update run in transactions that roll back on any exception, checked ones included. The two
 * reads declare no transaction. update overwrites one named field for the entity whose profileId
 * matches.
 */
package com.pb.spectrum.profiling.config.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.exceptions.ProfilingPersistenceException;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

/**
 *         Default implementation for profiler configuration persistence manager
 */
public class ProfilerConfigurationPersistenceManagerImpl implements ProfilerConfigurationPersistenceManager {


    /**
     * Set through setEntityManager; every method dereferences it, so calls made before injection
     * fail.
     */
    private EntityManager entityManager;

    public ProfilerConfigurationPersistenceManagerImpl() {
    }

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(ProfileEntity.class);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public ProfileEntity createProfile(ProfileEntity profileEntity) throws ProfilingPersistenceException {
        return entityManager.persist(profileEntity);
    }

    @Override

    public List<ProfileEntity> fetchAllProfiles() {
        // The select has no condition, so every stored profile comes back in one list.
        Select findAllProfiles = entityManager.createStatementBuilder().select(ProfileEntity.class);
        Query<ProfileEntity> query = entityManager.createQuery(findAllProfiles);
        ResultSet<ProfileEntity> results = query.execute();
        return results.asList();
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteProfile(String profileId) {
        entityManager.remove(ProfileEntity.class, profileId);
    }

    @Override
    public ProfileEntity getProfile(String profileId) throws ProfilingPersistenceException {
        // Lookup is by the entity's id field; what comes back for an unknown id is decided by the
        // entity manager.
        return entityManager.find(ProfileEntity.class, profileId);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void update(String profileId, String fieldName, Object value) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        // fieldName is passed unchanged as the field to set. For example, update(id,
        // "profileDetails", json) sets that field wherever profileId equals id.
        Update updateStatement = builder.update(ProfileEntity.class).set(fieldName, value)
                .where(StatementBuilder.eq("profileId", profileId));
        entityManager.update(updateStatement);
    }

}
