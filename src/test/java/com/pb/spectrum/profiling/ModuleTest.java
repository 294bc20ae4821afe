package com.pb.spectrum.profiling;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.runtime.job.ProfilerExecutionManager;
import com.pb.spectrum.profiling.runtime.metadata.MetadataIntegrationManager;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the module once for the test class, on a temporary data folder.
 */
public abstract class ModuleTest {

    @TempDir
    protected static Path data;

    protected static TestHost host;

    @BeforeAll
    static void startModule() throws Exception {
        host = new TestHost(data);
    }

    @AfterAll
    static void stopModule() throws Exception {
        host.close();
    }

    /** Runs the profile on the started beans, as runProfile does once the licence is checked. */
    protected static long runBehindLicence(ProfileConfiguration configuration) throws Exception {
        return host.bean(ProfilerExecutionManager.class).configureAndRunProfile(
                host.bean(MetadataIntegrationManager.class).createAndDeployVDS(configuration), configuration);
    }

    /** Waits at most 30 seconds for the condition. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
