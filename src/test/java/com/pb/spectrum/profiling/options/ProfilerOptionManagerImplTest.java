/*
 * Tests the profiler option manager against a file-backed store kept in a JUnit temporary folder.
 * persistence() builds a fresh store layer over that folder, and start() wires a new manager over
 * it and initializes it, so a second start() reads whatever an earlier manager wrote. One test
 * checks the options present after the first initialize and that an update survives a fresh start.
 * The other seeds a stored option that lacks maxRuns and checks that starting adds the default
 * maxRuns while keeping the stored value.
 */
package com.pb.spectrum.profiling.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pb.spectrum.api.persistence.FileEntityManager;
import com.pb.spectrum.api.security.LocalSecurityManager;
import com.pb.spectrum.profiling.options.entities.ProfilerOption;
import com.pb.spectrum.profiling.options.persistence.ProfilerOptionPersistenceManagerImpl;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfilerOptionManagerImplTest {

    @TempDir
    Path data;

    /**
     * Each call builds a new entity manager over the same temp folder. The folder is set before
     * that manager's initialize, and the entity manager is handed over before the persistence
     * layer's initialize.
     */
    private ProfilerOptionPersistenceManagerImpl persistence() {
        FileEntityManager entityManager = new FileEntityManager();
        entityManager.setDataFolder(data.toString());
        entityManager.initialize();
        ProfilerOptionPersistenceManagerImpl persistence = new ProfilerOptionPersistenceManagerImpl();
        persistence.setEntityManager(entityManager);
        persistence.initialize();
        return persistence;
    }

    private ProfilerOptionManagerImpl start() throws Exception {
        ProfilerOptionManagerImpl manager = new ProfilerOptionManagerImpl();
        manager.setProfilerOptionPersistenceManager(persistence());
        manager.setSecurityManager(new LocalSecurityManager());
        manager.initialize();
        return manager;
    }

    @Test
    void initializeStoresTheDefaultOptionAndAnUpdateIsKept() throws Exception {
        ProfilerOptionManagerImpl manager = start();
        assertEquals(Map.of("purgeIndexLimit", 2, "maxRuns", 5), manager.getProfilingOptions());

        manager.updateOption(Map.of("purgeIndexLimit", 4, "maxRuns", 1));
        assertEquals(Map.of("purgeIndexLimit", 4, "maxRuns", 1), manager.getProfilingOptions());
        // A second manager, built from scratch over the same folder, sees the update, so the
        // update was written to the store and not only held in the first manager's memory.
        assertEquals(Map.of("purgeIndexLimit", 4, "maxRuns", 1), start().getProfilingOptions());
    }

    @Test
    void aStoredOptionMissingMaxRunsGetsItAndKeepsItsValues() throws Exception {
        ProfilerOption stored = new ProfilerOption();
        stored.setName("defaultOption");
        stored.setOptionsMapAsJson("{\"purgeIndexLimit\":7}");
        // Seeded under the name defaultOption before any manager starts; the expected 7 shows
        // initialize keeps the stored value and only fills in maxRuns 5.
        persistence().createOption(stored);

        assertEquals(Map.of("purgeIndexLimit", 7, "maxRuns", 5), start().getProfilingOptions());
    }
}
