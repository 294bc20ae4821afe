/*
 * Looks up stored profiling statistics at column, table and model level, stores new ones, and
 * builds StatsInfo descriptors (id, label, group, chart type) for them. Most fetch methods follow
 * the same three steps: load the profile run by its id, check READ permission on that run's
 * profile name, then resolve the per-table runtime record from run id, model and table. The table
 * runtime id from that record is the key passed to the column, virtual column or table persistence
 * manager. Group and chart type come from deployed rule metadata for rule-based statistics, and
 * from the static aggregator-to-chart map for plain table statistics and the model-level entry.
 * All collaborators are injected through setters and are used without null checks.
 */
package com.pb.spectrum.profiling.stats;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.productsdk.profiling.ChartsType;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.deployable.DeployedRulesMetadata;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentManager;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.config.SecurityConstants;
import com.pb.spectrum.profiling.core.aggregator.config.ExtendedAggregatorType;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsPersistenceManager;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.column.virtual.VirtualColumnStatisticsPersistenceManager;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsPersistenceManager;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is to facilitate look for stats for any particular column and also to persist those stats .
 */
public class StatisticsManagerImpl implements StatisticsManager {
	// Maps aggregator type to chart type.
	private static Map<String, ChartsType> aggregatorTypeToChart = new HashMap<String, ChartsType>()
			{{
				// Keys are aggregator type names as strings, matched against
				// TableStatisticsEntity.getAggregatorType() in fetchStatsInfoListForTable and
				// against Completeness in fetchStatsInfoListForModel. Every table statistic's
				// aggregator type must be a key here, because the looked-up value is dereferenced
				// with toString().
				put(AggregatorType.Avg.toString(), ChartsType.Widget);
				put(AggregatorType.Stddev.toString(), ChartsType.Widget);
				put(AggregatorType.Max.toString(), ChartsType.Widget);
				put(AggregatorType.Min.toString(), ChartsType.Widget);
				put(AggregatorType.Variance.toString(), ChartsType.Widget);
				// Frequency maps to its own chart type, unlike the single-number aggregators
				// above, which all share Widget.
				put(AggregatorType.Frequency.toString(), ChartsType.Frequency);
			    put(AggregatorType.Completeness.toString(), ChartsType.Donut);
			    put(AggregatorType.Unique.toString(), ChartsType.Donut);
			    put(AggregatorType.ValidityAggregator.toString(), ChartsType.Donut);
                put(AggregatorType.FrequencyBreakDown.toString(), ChartsType.StackedFrequency);
                // The ExtendedAggregatorType entries share this map with AggregatorType entries,
                // so their string names must not collide. RowLevelCompleteness is also the type
                // that fetchModelLevelStatistics sums across tables.
                put(ExtendedAggregatorType.RowLevelCompleteness.toString(), ChartsType.Donut);
                put(ExtendedAggregatorType.RowLevelNullCountFrequency.toString(), ChartsType.Frequency);
                put(AggregatorType.DateHistogram.toString(), ChartsType.Histogram);
                put(AggregatorType.Histogram.toString(), ChartsType.Histogram);
                put(AggregatorType.Percentile.toString(), ChartsType.Percentile);
            }};
	/**
	 * Column, virtual column and table statistics each have their own store. storeStats and the
	 * fetch methods pick one by entity type or by level.
	 */
	private ColumnStatisticsPersistenceManager columnStatisticsPersistenceManager;
	private VirtualColumnStatisticsPersistenceManager virtualColumnStatisticsPersistenceManager;
	private ProductSecurityManager productSecurityManager;
	private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
	private TableStatisticsPersistenceManager tableStatisticsPersistenceManager;
	/**
	 * Supplies, per rule name, the label-to-group and label-to-chart maps used for column and
	 * virtual column descriptors.
	 */
	private RulesDeploymentManager rulesDeploymentManager;

	public void setRulesDeploymentManager(RulesDeploymentManager rulesDeploymentManager) {
		this.rulesDeploymentManager = rulesDeploymentManager;
	}

	public void setVirtualColumnStatisticsPersistenceManager(
			VirtualColumnStatisticsPersistenceManager virtualColumnStatisticsPersistenceManager) {
		this.virtualColumnStatisticsPersistenceManager = virtualColumnStatisticsPersistenceManager;
	}

	public void setTableStatisticsPersistenceManager(TableStatisticsPersistenceManager tableStatisticsPersistenceManager) {
		this.tableStatisticsPersistenceManager = tableStatisticsPersistenceManager;
	}

	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		this.productSecurityManager = productSecurityManager;
	}

	public void setProfilerRuntimePersistenceManager(
			ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
		this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
	}

	public void setColumnStatisticsPersistenceManager(ColumnStatisticsPersistenceManager columnStatisticsPersistenceManager) {
		this.columnStatisticsPersistenceManager = columnStatisticsPersistenceManager;
	}

	@Override
	public AggregationResults fetchColumnLevelStatistics(long profileRunId, String modelName, String tableName, String columnName, String statsId) throws ProfilingException {
		// The run is loaded first because the permission check needs its profile name. The table
		// runtime record is resolved only after that check has run.
		ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
		productSecurityManager.checkPermission(profileRuntimeEntity.getProfileName(), SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.READ);
		ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
		// The column statistic is addressed by table runtime id, column name and statistics id.
		// The stored JSON form of the entity is then turned into AggregationResults.
		ColumnStatisticsEntity columnStatisticsEntity = columnStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId(), columnName, statsId);
		return ResultsFactory.getProfilingResults("",columnStatisticsEntity.getStatisticsAsJSON());
	}

	@Override
	public void storeStats(String profileTableRunId, List<Statistics> statisticsList) throws ProfilingException {
		// Each entry is routed by its runtime class, tested in the order column, virtual column,
		// table. An entry that matches none of the three is not stored, and the loop does not stop
		// for it. No permission check is made here.
		for(Statistics statistics : statisticsList) {
			if(statistics instanceof ColumnStatisticsEntity)
				columnStatisticsPersistenceManager.persistStatistics((ColumnStatisticsEntity)statistics);
			else if(statistics instanceof VirtualColumnStatisticsEntity)
				virtualColumnStatisticsPersistenceManager.persistStatistics((VirtualColumnStatisticsEntity)statistics);
			else if(statistics instanceof TableStatisticsEntity)
				tableStatisticsPersistenceManager.persistStatistics((TableStatisticsEntity)statistics);
		}
	}

	@Override
	public List<ColumnStatisticsEntity> fetchAvailableStatisticsForColumn(long profileRunId, String modelName, String tableName, String columnName) throws ProfilingException
	{
		ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
		productSecurityManager.checkPermission(profileRuntimeEntity.getProfileName(), SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.READ);
		ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
		// Returns every statistic stored for the column under the resolved table run, unconverted.
		return columnStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId(), columnName);
	}

	@Override
	public List<StatsInfo> fetchStatsInfoListForColumn(long profileRunId, String modelName, String tableName, String columnName) throws ProfilingException
	{
		ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
		productSecurityManager.checkPermission(profileRuntimeEntity.getProfileName(), SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.READ);
		ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
		List<ColumnStatisticsEntity> columnStatisticsEntityList = columnStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId(), columnName);
		List<StatsInfo> statsInfoList = new ArrayList<StatsInfo>();
		// Each entity's rule name selects deployed rule metadata, and its statistics name is the
		// key into both label maps. The chart map must hold that name, since its value is
		// dereferenced with toString(). The group map may lack it, which only leaves the group
		// null.
		for(ColumnStatisticsEntity columnStatisticsEntity : columnStatisticsEntityList)
		{
			StatsInfo statsInfo = new StatsInfo();
			statsInfo.setId(columnStatisticsEntity.getStatisticsID());
			statsInfo.setLabel(columnStatisticsEntity.getStatisticsName());
			DeployedRulesMetadata deployedRulesMetadata = rulesDeploymentManager.getDeployedRuleInfo(columnStatisticsEntity.getRuleName());
			statsInfo.setGroupName(deployedRulesMetadata.getAggregatorLabelToGroupMap().get(columnStatisticsEntity.getStatisticsName()));
			statsInfo.setChartType(deployedRulesMetadata.getAggregatorLabelToChartMap().get(columnStatisticsEntity.getStatisticsName()).toString());
			statsInfoList.add(statsInfo);
		}

		return statsInfoList;
	}

   @Override
   public AggregationResults fetchTableLevelStatistics(long profileRunId, String modelName , String tableName, String statsId) throws ProfilingException {

	   Statistics statistics;
	  // The table statistics store is tried first. Any ProfilingException from that path falls
	  // through to the virtual column lookup, which repeats the run lookup and the permission
	  // check. A READ denial that surfaces as ProfilingException therefore reaches the caller from
	  // the second attempt.
	  try {
		  statistics = fetchTableStatisticsEntity(profileRunId, modelName, tableName, statsId);
	  } catch (ProfilingException pe) {
		  // Not a table statistic; look it up among the virtual column statistics.
		  statistics = fetchVirtualColumnStatisticsEntity(profileRunId, modelName, tableName, statsId);
	  }
	  // The result comes from whichever entity was found, table or virtual column. Both are
	  // handled through the common Statistics type.
	  return statistics.getAggregationResults();
   }
   
   @Override
   public VirtualColumnStatisticsEntity fetchVirtualColumnStatisticsEntity( long profileRunId, String modelName , String tableName, String statsId) throws ProfilingException {
	   ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
	   productSecurityManager.checkPermission(profileRuntimeEntity.getProfileName(), SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.READ);
	   ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
	   // Unlike the column lookup, no column name is needed: the table runtime id and statistics
	   // id alone select the virtual column statistic.
	   return virtualColumnStatisticsPersistenceManager.fetchStatisticsByStatId(profileRuntimeToTableEntity.getProfileTableRuntimeId(), statsId);
	   
   }
   
	@Override
 	public List<TableStatisticsEntity> fetchAvailableStatisticsForTable(long profileRunId, String modelName, String tableName) throws ProfilingException
	{
		ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
		productSecurityManager.checkPermission(profileRuntimeEntity.getProfileName(), SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.READ);
		ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
		// Returns all table-level statistics of the resolved table run, with no conversion.
		return tableStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId());
	}

	@Override
	public TableStatisticsEntity fetchTableStatisticsEntity( long profileRunId, String modelName , String tableName, String statsId) throws ProfilingException {
		ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
		productSecurityManager.checkPermission(profileRuntimeEntity.getProfileName(), SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.READ);
		ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
		return tableStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId(), statsId);
	}

	@Override
	public List<StatsInfo> fetchStatsInfoListForTable(long profileRunId, String modelName, String tableName) throws ProfilingException
	{
		ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
		productSecurityManager.checkPermission(profileRuntimeEntity.getProfileName(), SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.READ);
		ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
		// Table statistics and virtual column statistics of the same table run are both read. The
		// result lists table entries first, then virtual column entries.
		List<TableStatisticsEntity> tableStatisticsEntityList = tableStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId());
		List<VirtualColumnStatisticsEntity> virtualColumnStatisticsEntityList = virtualColumnStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId());
		List<StatsInfo> statsInfoList = new ArrayList<StatsInfo>();
		for(TableStatisticsEntity tableStatisticsEntity : tableStatisticsEntityList)
		{
			StatsInfo statsInfo = new StatsInfo();
			statsInfo.setId(tableStatisticsEntity.getStatisticsID());
			statsInfo.setLabel(tableStatisticsEntity.getStatisticsName());
			// Plain table statistics carry no rule metadata here. Their chart type comes from the
			// static map, and their group is a fixed message key.
			statsInfo.setChartType(aggregatorTypeToChart.get(tableStatisticsEntity.getAggregatorType()).toString());
			statsInfo.setGroupName("pb.metadata.profiling.server.stats.groupname.tabledefaultgroupname");
			statsInfoList.add(statsInfo);
		}

		for(VirtualColumnStatisticsEntity virtualColumnStatisticsEntity : virtualColumnStatisticsEntityList)
		{
			StatsInfo statsInfo = new StatsInfo();
			statsInfo.setId(virtualColumnStatisticsEntity.getStatisticsID());
			statsInfo.setLabel(virtualColumnStatisticsEntity.getStatisticsName());
			// Virtual column statistics take group and chart type from their rule's metadata,
			// exactly as column statistics do in fetchStatsInfoListForColumn.
			DeployedRulesMetadata deployedRulesMetadata = rulesDeploymentManager.getDeployedRuleInfo(virtualColumnStatisticsEntity.getRuleName());
			statsInfo.setGroupName(deployedRulesMetadata.getAggregatorLabelToGroupMap().get(virtualColumnStatisticsEntity.getStatisticsName()));
			statsInfo.setChartType(deployedRulesMetadata.getAggregatorLabelToChartMap().get(virtualColumnStatisticsEntity.getStatisticsName()).toString());
			statsInfoList.add(statsInfo);
		}
		return statsInfoList;
	}

	@Override
	public List<StatsInfo> fetchStatsInfoListForModel(long profileRunId, String modelName) throws ProfilingException
	{
		// Builds a single fixed completeness descriptor. It reads no stored data and performs no
		// permission check, so the result is the same for any run id and model name.
		List<StatsInfo> statsInfoList = new ArrayList<StatsInfo>();
		StatsInfo statsInfo = new StatsInfo();
		statsInfo.setGroupName("pb.metadata.profiling.server.stats.groupname.modeldefaultgroupname");
		statsInfo.setChartType(aggregatorTypeToChart.get(AggregatorType.Completeness.toString()).toString());
		statsInfo.setLabel("pb.metadata.profiling.server.stats.completeness");
		// The id is derived by ProfilingUtil from a rule name and the completeness label. It must
		// match what callers pass back as statsName to fetchModelLevelStatistics.
		statsInfo.setId(ProfilingUtil.getStatsID("Internal Rule", "pb.metadata.profiling.server.stats.completeness"));
		statsInfoList.add(statsInfo);
		return statsInfoList;
	}

	@Override
	public AggregationResults fetchModelLevelStatistics(long profileRunId, String modelName, String statsName) throws ProfilingException
	{
		ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
		productSecurityManager.checkPermission(profileRuntimeEntity.getProfileName(), SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.READ);
		// Unlike the table-level methods, this takes every table runtime record of the model in
		// the run, not a single table.
		List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = getProfilerRuntimeTableEntities(profileRunId, modelName);
		AggregationResultsImpl aggregationResults = new AggregationResultsImpl();

		// Totals are kept as long across all tables. Each stored count is widened through
		// Number.longValue(), so any Number subtype returned by getResult is accepted.
		long totalRecordsProcessed = 0;
		long completeCount = 0;
		long incompleteCount = 0;
		for(ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities)
		{
			List<TableStatisticsEntity> tableStatisticsEntityList = tableStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId());
			for(TableStatisticsEntity tableStatisticsEntity : tableStatisticsEntityList)
			{
				// Only the first RowLevelCompleteness statistic of each table is counted, because
				// the loop breaks after it. A table without one adds nothing. Example: tables with
				// 100 rows (90 complete, 10 incomplete) and 50 rows (50, 0) give a total of 150,
				// with 140 complete and 10 incomplete.
				if(tableStatisticsEntity.getAggregatorType().equals(ExtendedAggregatorType.RowLevelCompleteness.toString()))
				{
					totalRecordsProcessed += tableStatisticsEntity.getAggregationResults().getTotalRecordCount();
					// The "Complete Rows" and "Incomplete Rows" keys are read from each table
					// result and written back under the same names below. Consumers of table-level
					// and model-level results therefore see one shape.
					completeCount += ((Number) tableStatisticsEntity.getAggregationResults().getResult("Complete Rows")).longValue();
					incompleteCount += ((Number) tableStatisticsEntity.getAggregationResults().getResult("Incomplete Rows")).longValue();
					break;
				}
			}
		}

		// The description is a message key rather than literal text. The statsName argument is not
		// consulted, so every call yields this completeness result.
		aggregationResults.setDescription("pb.metadata.profiling.server.stats.description.modellevelcompleteness");
		aggregationResults.setTotalRecordCount(totalRecordsProcessed);
		aggregationResults.addResult("Complete Rows", completeCount);
		aggregationResults.addResult("Incomplete Rows", incompleteCount);
		return aggregationResults;
	}

	/**
	 * Applies the same id, label, group and chart mapping as the loop in
	 * fetchStatsInfoListForColumn to an entity the caller already holds. It makes no run lookup
	 * and no permission check.
	 */
	@Override
	public StatsInfo getStatsInfo(ColumnStatisticsEntity columnStatisticsEntity)
	{
		StatsInfo statsInfo = new StatsInfo();
		statsInfo.setId(columnStatisticsEntity.getStatisticsID());
		statsInfo.setLabel(columnStatisticsEntity.getStatisticsName());
		DeployedRulesMetadata deployedRulesMetadata = rulesDeploymentManager.getDeployedRuleInfo(columnStatisticsEntity.getRuleName());
		statsInfo.setGroupName(deployedRulesMetadata.getAggregatorLabelToGroupMap().get(columnStatisticsEntity.getStatisticsName()));
		statsInfo.setChartType(deployedRulesMetadata.getAggregatorLabelToChartMap().get(columnStatisticsEntity.getStatisticsName()).toString());
		return statsInfo;
	}

	@Override
	public ColumnStatisticsEntity fetchColumnStatisticsEntity(long profileRunId, String modelName, String tableName, String columnName, String statsId) throws ProfilingException {
		ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
		productSecurityManager.checkPermission(profileRuntimeEntity.getProfileName(), SecurityConstants.SECURITY_PREFIX, ProductSecurityPermission.READ);
		ProfileRuntimeToTableEntity profileRuntimeToTableEntity = getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
		return columnStatisticsPersistenceManager.fetchStatistics(profileRuntimeToTableEntity.getProfileTableRuntimeId(),columnName, statsId);
	}


	/**
	 * Thin delegates to the runtime persistence manager. The fetch methods use them to go from a
	 * run id to the profile run, to one table's runtime record, or to all of a model's table
	 * runtime records.
	 */
	private ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId) {
		return profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
	}

	private ProfileRuntimeToTableEntity getProfilerRuntimeTableEntity(long profileRunId, String modelName, String tableName) {
		return profilerRuntimePersistenceManager.getProfilerRuntimeTableEntity(profileRunId, modelName, tableName);
	}

	private  List<ProfileRuntimeToTableEntity> getProfilerRuntimeTableEntities(long profileRunId, String modelName) {
		return profilerRuntimePersistenceManager.getProfilerRuntimeTableEntities(profileRunId, modelName);
	}
}
