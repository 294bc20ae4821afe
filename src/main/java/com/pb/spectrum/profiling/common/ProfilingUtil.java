package com.pb.spectrum.profiling.common;

import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Naming shared by this module and the profiling job that writes the store and the statistics.
 */
public final class ProfilingUtil {

    private ProfilingUtil() {
    }

    /**
     * The index of one table run: "profile_" followed by the lower-cased table run id.
     */
    public static IndexConfiguration getDefaultIndexConfiguration(String profileTableRuntimeId) {
        return new IndexConfiguration("profile_" + profileTableRuntimeId.toLowerCase(Locale.ROOT));
    }

    /**
     * A name-based UUID of the rule and the statistic, the same for the same pair.
     */
    public static String getStatsID(String ruleName, String statName) {
        return UUID.nameUUIDFromBytes((ruleName + '\0' + statName).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
