/*
 * Stores profile schedules through the platform EntityManager, which arrives by setter and is used
 * by initialize to register ProfileScheduleEntity, so the setter has to run first. Name lookups,
 * deletes and updates are built with the StatementBuilder and filter on the entity fields
 * scheduleName or profileScheduleId, while getSchedule does a direct find by id. Adding, deleting
 * and updating are transactional; the lookups and the full listing are not.
 */
package com.pb.spectrum.profiling.schedule.persistence;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.ResultSet;
import com.pb.spectrum.api.persistence.Update;
import com.pb.spectrum.api.persistence.query.Delete;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.profiling.schedule.entities.ProfileScheduleEntity;

import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public class ProfileSchedulePersistenceManagerImpl implements ProfileSchedulePersistenceManager {

    private EntityManager entityManager;

    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void initialize() {
        entityManager.registerEntity(ProfileScheduleEntity.class);
    }

    @Transactional
    public ProfileScheduleEntity addSchedule(ProfileScheduleEntity profileScheduleEntity) {
        return entityManager.persist(profileScheduleEntity);
    }

    public List<ProfileScheduleEntity> fetchAllSchedules() {
        // A select with no where clause, so every stored schedule is returned.
        Select selectProfileScheduleEntity = entityManager.createStatementBuilder().select(ProfileScheduleEntity.class);
        Query<ProfileScheduleEntity> query = entityManager.createQuery(selectProfileScheduleEntity);
        ResultSet<ProfileScheduleEntity> results = query.execute();
        return results.asList();
    }

    public ProfileScheduleEntity getSchedule(String profileScheduleId) {
        return entityManager.find(ProfileScheduleEntity.class, profileScheduleId);
    }

    public ProfileScheduleEntity getScheduleForName(String scheduleName) {
        Select selectProfileScheduleEntity = entityManager.createStatementBuilder().select(ProfileScheduleEntity.class)
                .where(StatementBuilder.eq("scheduleName", scheduleName));
        Query<ProfileScheduleEntity> query = entityManager.createQuery(selectProfileScheduleEntity);

        ResultSet<ProfileScheduleEntity> results = query.execute();
        List<ProfileScheduleEntity> resultsList = results.asList();
        // Names are not forced unique here; when several schedules share a name the first row of
        // the result wins, and no match gives null rather than an exception.
        if (resultsList.size() > 0) {
            return resultsList.get(0);
        } else {
            return null;
        }
    }

    @Transactional
    public void deleteSchedule(String profileScheduleId) {
        Delete deleteProfileScheduleQuery = entityManager.createStatementBuilder().delete(ProfileScheduleEntity.class).where(StatementBuilder.eq("profileScheduleId", profileScheduleId));
        // Removal goes through the delete statement filtered on profileScheduleId, not through a
        // loaded entity, so no find is needed first.
        entityManager.remove(deleteProfileScheduleQuery);
    }

    /**
     * rollbackFor widens rollback to checked exceptions too; by Spring's default only unchecked
     * ones would undo the update.
     */
    @Transactional(rollbackFor = Exception.class)
    public void update(String profileScheduleId, String fieldName, Object value) {
        StatementBuilder builder = entityManager.createStatementBuilder();
        // fieldName goes into the statement as given, so it has to name a ProfileScheduleEntity
        // field; for example set("scheduleName", "nightly") changes only that field on the row
        // matching the id.
        Update updateStatement = builder
                .update(ProfileScheduleEntity.class)
                .set(fieldName, value)
                .where(StatementBuilder.eq("profileScheduleId", profileScheduleId));
        entityManager.update(updateStatement);
    }
}
