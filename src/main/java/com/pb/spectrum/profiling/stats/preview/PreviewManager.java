/*
 * Declares how to fetch the rows behind one column-level or table-level statistic of a profiling
 * run, narrowed by a value and a from–to range, failing with ProfilingException.
 */
package com.pb.spectrum.profiling.stats.preview;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.PreviewResults;

public interface PreviewManager {

    PreviewResults getColumnPreview(long profileRunId, String modelName, String tableName, String columnName, String statsId, String value, int from, int to) throws ProfilingException;

    PreviewResults getTablePreview(long profileRunId, String modelName, String tableName, String statsId, String value,
                                     int from,
                                     int to)
            throws ProfilingException;

}
