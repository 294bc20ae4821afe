/*
 * Starts the host in-process on a fresh temporary folder and checks over HTTP that it serves the
 * default options and the shipped rule names.
 */
package com.pb.spectrum.profiling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostLauncherTest {

    @TempDir
    Path data;

    @Test
    void theStartedModuleServesItsResources() throws Exception {
        try (TestHost host = new TestHost(data)) {
            // The data folder is new, so the options answered are the defaults: purgeIndexLimit 2
            // and maxRuns 5.
            assertEquals(TestHost.JSON.readTree("{\"purgeIndexLimit\":2,\"maxRuns\":5}"), host.get("/option"));
            // The expected names are the "name" values of every entry in profiling-rules.json on
            // the test classpath, in file order.
            List<String> shippedRules = TestHost.JSON.readTree(getClass().getResourceAsStream("/profiling-rules.json")).findValuesAsText("name");
            assertEquals(shippedRules, TestHost.JSON.convertValue(host.get("/configuration/rule/list"), List.class));
        }
    }
}
