package com.pb.spectrum.profiling.stats.summary;

import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.List;

/**
 * Read-only summaries of one profile run. For a single table it gives per-column KPIs:
 * completeness, detected type and uniqueness. For a model it gives per-table completeness.
 */
public interface StatisticsSummaryManager {
	/**
	 * Fetch summarized stats for columns of a table, available as part of profile-run. This summary comprises
	 * of consolidated information of various processed aggregators.
	 * 
	 * @param profileRunId profile run identifier
	 * @param modelName profiled model
	 * @param tableName table name to fetch column summary for.
	 * @return List of column summary containing Completeness, Detected Type and Uniqueness
	 * @throws ProfilingException
	 */
	List<ColumnSummary> fetchSummaryForTable(long profileRunId, String modelName, String tableName) throws ProfilingException;

	/**
	 * 
	 * Fetch summarized stats for model identified by modelName, available as part of profile-run. This summary comprises
	 * of consolidated information of various processed aggregators.
	 * @param profileRunId profile run identifier
	 * @param modelName model name
	 * @return List of table summary containing Completeness
	 * @throws ProfilingException
	 */
	List<TableSummary> fetchSummaryForModel(long profileRunId, String modelName) throws ProfilingException;
}
