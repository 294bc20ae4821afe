package com.pb.spectrum.profiling.options.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.config.exceptions.ProfilingPersistenceException;
import com.pb.spectrum.profiling.options.entities.ProfilerOption;

import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link ProfilerOptionPersistenceManager} for persisting profile option entity.
 */
public class ProfilerOptionPersistenceManagerImpl implements  ProfilerOptionPersistenceManager {

        private EntityManager entityManager;

    /**
     * Set entity manager.
     * @param entityManager entity manager
     */
        public void setEntityManager(EntityManager entityManager) {
                this.entityManager = entityManager;
            }

    /**
     * Initialize entity manager.
     */
        public void initialize() {
            // Registers ProfilerOption with the entity manager; find, persist and update below all
            // operate on this class.
            entityManager.registerEntity(ProfilerOption.class);
            }

    /**
     * Creates a profile option.
     * @param profilerOption profile option object.
     * @throws ProfilingPersistenceException persistence layer exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void createOption(ProfilerOption profilerOption) throws ProfilingPersistenceException {
        // With rollbackFor = Exception.class, checked exceptions also roll back; Spring's default
        // rolls back only on unchecked ones.
        entityManager.persist(profilerOption);
    }
    /**
     * Fetches a profile option from persistence layer.
     * @param name name of profile option.
     * @return profile option with name passed, if found.
     * @throws ProfilingPersistenceException persistence layer exception.
     */
    @Override
    public ProfilerOption getProfilerOption (String name) throws ProfilingPersistenceException {

            // The lookup is by id, which is the name property. The option manager treats a null
            // result as "no option stored".
            return entityManager.find(ProfilerOption.class, name);

    }

    /**
     * Updates a profile option.
     * @param name name of profile option
     * @param fieldName field in profile option to update.
     * @param optionsMapAsJSON value of option being updated.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void update(String name,String fieldName, Object optionsMapAsJSON) {

        StatementBuilder sb = entityManager.createStatementBuilder();

        // Sets one property on the rows whose name equals the given name. Since name is the id,
        // that is at most one row. fieldName is the stored property name, e.g. "optionsMapAsJson".
        Update updateStatement = sb.update(ProfilerOption.class).set(fieldName,optionsMapAsJSON).where(StatementBuilder.eq("name",name));
        entityManager.update(updateStatement);

    }

}
