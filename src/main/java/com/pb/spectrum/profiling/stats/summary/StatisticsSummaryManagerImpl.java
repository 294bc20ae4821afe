/*
 * Builds per-column and per-table summaries of a profile run by joining the run's saved
 * configuration with the statistics stored for it. Both public methods first load the run record,
 * which throws if the run is absent. They then check read permission on the run's profile before
 * reading anything else. The configuration kind (model, connection or file) decides how the named
 * model and table are found. The columns or tables found there seed summary objects, which are
 * then filled from the statistics manager's entities by matching the aggregator type string.
 */
package com.pb.spectrum.profiling.stats.summary;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.productsdk.profiling.AggregatorType;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.config.ProfilerConfigurationManager;
import com.pb.spectrum.profiling.config.SecurityConstants;
import com.pb.spectrum.profiling.config.entities.ConnectionProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ConnectionSource;
import com.pb.spectrum.profiling.config.entities.DataModel;
import com.pb.spectrum.profiling.config.entities.FileModel;
import com.pb.spectrum.profiling.config.entities.FileProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ModelProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileConfiguration;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;
import com.pb.spectrum.profiling.config.entities.Table;
import com.pb.spectrum.profiling.core.aggregator.config.ExtendedAggregatorType;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeToTableEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.stats.StatisticsManager;
import com.pb.spectrum.profiling.util.ProfilerCommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class StatisticsSummaryManagerImpl implements StatisticsSummaryManager {

	/**
	 * Supplies the ProfileInfo whose configuration lists the columns of each table; only
	 * fetchSummaryForTable uses it.
	 */
	private ProfilerConfigurationManager profilerConfigurationManager;
	/**
	 * Returns the stored aggregator entities of a run for one column or one table.
	 */
	private StatisticsManager statisticsManager;
	/**
	 * Looks up the run record and, per model, the tables recorded for that run with their
	 * processed record counts.
	 */
	private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
	/**
	 * Asked for READ on the run's profile before any summary data is fetched.
	 */
	private ProductSecurityManager productSecurityManager;

	/**
	 * None of the setters checks for null. The collaborators a fetch method uses must be set
	 * before it is called, or it fails with a NullPointerException.
	 */
	public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
		this.productSecurityManager = productSecurityManager;
	}

	public void setProfilerRuntimePersistenceManager(ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
		this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
	}

	public void setProfilerConfigurationManager(ProfilerConfigurationManager profilerConfigurationManager) {
		this.profilerConfigurationManager = profilerConfigurationManager;
	}

	public void setStatisticsManager(StatisticsManager statisticsManager) {
		this.statisticsManager = statisticsManager;
	}

	@Override
	public List<ColumnSummary> fetchSummaryForTable(long profileRunId, String modelName, String tableName) throws ProfilingException {

		// Loading the run first yields the profile id the permission check needs; an unknown run
		// id throws ProfilingException before any permission is checked.
		ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
		productSecurityManager.checkPermission(profileRuntimeEntity.getProfileId(), SecurityConstants.SECURITY_PREFIX,
				ProductSecurityPermission.READ);

		List<ColumnSummary> columnSummaries = new ArrayList<>();

		// Here the configuration comes from the configuration manager, whereas
		// fetchSummaryForModel parses the JSON stored on the run record.
		ProfileInfo profileInfo = profilerConfigurationManager.getProfileInfo(profileRuntimeEntity.getProfileId(), profileRunId);
		ProfileConfiguration profileConfiguration = profileInfo.getProfileConfiguration();
		List<Field> columns = new ArrayList<>();
		// The type decides which configuration subclass the casts below expect; a type not handled
		// leaves columns empty, so the method returns an empty list.
		ProfileConfiguration.Type type = ProfilerCommonUtil.getTypeFromConfiguration(profileConfiguration);
		
		switch (type) {
			case Model:
				ModelProfileConfiguration modelProfileConfiguration = (ModelProfileConfiguration) profileConfiguration;
				List<DataModel> dataModels = modelProfileConfiguration.getDataModels();
				// The model is matched by its model-info name and then the table by name; if
				// several models or tables share those names, all their columns are concatenated
				// in stream order.
				columns = dataModels
						  .stream()
						  .filter(dataModel -> modelName.equals(dataModel.getModelInfo().getName()))
						  .flatMap(dataModel -> dataModel.getTables().stream()
									.filter(table -> tableName.equals(table.getName()))
									.flatMap(table -> table.getColumns().stream())
						   )
						  .collect(Collectors.toList());
				break;
			case Connection:
				ConnectionProfileConfiguration connectionProfileConfiguration = (ConnectionProfileConfiguration)
						profileConfiguration;
				List<ConnectionSource> connectionSources = connectionProfileConfiguration.getDataModels();
				// Connection sources are matched by data source name instead of a model-info name.
				columns = connectionSources
						.stream()
						.filter(dataModel -> modelName.equals(dataModel.getDataSourceInfo().getDataSourceName()))
						.flatMap(dataModel -> dataModel.getTables().stream()
								.filter(table -> tableName.equals(table.getName()))
								.flatMap(table -> table.getColumns().stream())
						)
						.collect(Collectors.toList());
				break;
			case File:
				FileProfileConfiguration fileProfileConfiguration = (FileProfileConfiguration) profileConfiguration;
				List<FileModel> fileModels = fileProfileConfiguration.getDataModels();
				// File configurations are not filtered by modelName: every file model is searched
				// for tables with this name.
				columns = fileModels
						  .stream()
						  .flatMap(fileModel -> fileModel.getTables().stream()
									.filter(table -> tableName.equals(table.getName()))
						  )
						  .flatMap(table -> table.getColumns().stream())
						  .collect(Collectors.toList());
				break;
			default:
				break;
		}

		// One summary is built per configured column, in configuration order. A column with no
		// stored statistics still appears, with only its name and type set.
		for (Field column : columns) {
			ColumnSummary columnSummary = new ColumnSummary();
			columnSummary.setColumnName(column.getName());
			columnSummary.setColumnType(column.getType());
			List<ColumnStatisticsEntity> availableStatisticsList = statisticsManager.fetchAvailableStatisticsForColumn(profileRunId, modelName, tableName, column.getName());

			// Each entity is tested against the aggregator types independently, and results from
			// several matching entities are appended through addResults.
			for (ColumnStatisticsEntity availableStatistics : availableStatisticsList) {
				if (StringUtils.equals(AggregatorType.Completeness.toString(), availableStatistics.getAggregatorType())) {
					// Only completeness entities whose profiling store field name is exactly this
					// column's name contribute.
					if (availableStatistics.getProfilingStoreFieldName().equals(column.getName())) {
						AggregationResults completenessKPI = availableStatistics.getAggregationResults();
						columnSummary.getCompletenessKPI().addResults(completenessKPI.getResults());
						// The total record count is overwritten, not summed, so a later matching
						// entity replaces an earlier one's count.
						columnSummary.getCompletenessKPI().setTotalRecordCount(completenessKPI.getTotalRecordCount());
					}
				}

				if (StringUtils.equals(AggregatorType.SemanticTypeAggregator.toString(), availableStatistics.getAggregatorType())) {
					AggregationResults detectedTypeKPI = availableStatistics.getAggregationResults();

					columnSummary.getDetectedTypeKPI().addResults(detectedTypeKPI.getResults());
					columnSummary.getCompletenessKPI().setTotalRecordCount(detectedTypeKPI.getTotalRecordCount());
				}

				// Uniqueness uses the same store-field-name match as completeness.
				if (StringUtils.equals(AggregatorType.Unique.toString(), availableStatistics.getAggregatorType())) {
					if (availableStatistics.getProfilingStoreFieldName().equals(column.getName())) {
						AggregationResults uniqueKPI = availableStatistics.getAggregationResults();
						columnSummary.getUniquenessKPI().addResults(uniqueKPI.getResults());
						columnSummary.getCompletenessKPI().setTotalRecordCount(uniqueKPI.getTotalRecordCount());
					}
				}
			}

			columnSummaries.add(columnSummary);
		}

		return columnSummaries;
	}

	@Override
	public List<TableSummary> fetchSummaryForModel(long profileRunId, String modelName) throws ProfilingException {
		// As in fetchSummaryForTable, the run must exist and the caller must hold READ on its
		// profile before the run's tables are listed.
		ProfileRuntimeEntity profileRuntimeEntity = getProfileRuntimeEntity(profileRunId);
		productSecurityManager.checkPermission(profileRuntimeEntity.getProfileId(), SecurityConstants.SECURITY_PREFIX,
				ProductSecurityPermission.READ);

		// Tables come from the run's recorded table entities for this model, not from the
		// configuration, so only recorded tables are summarized, in the order returned.
		List<ProfileRuntimeToTableEntity> profileRuntimeToTableEntities = getProfilerRuntimeTableEntities(profileRunId, modelName);
		List<TableSummary> tableSummaries = new ArrayList<>();

		ProfileConfiguration profileConfiguration = null;
		// The configuration is rebuilt from the JSON saved on the run record using the run's type;
		// an IOException while parsing is wrapped in ProfilingException.
		try {
			profileConfiguration = ProfilerCommonUtil.getProfileConfiguration(profileRuntimeEntity.getProfileConfigurationAsJSON(),
					profileRuntimeEntity.getType());
		} catch (IOException ioe) {
			throw new ProfilingException(ioe);
		}

		for (ProfileRuntimeToTableEntity profileRuntimeToTableEntity : profileRuntimeToTableEntities) {
			TableSummary tableSummary = new TableSummary();
			tableSummary.setTableName(profileRuntimeToTableEntity.getTableName());
			// Only RowLevelCompleteness entities feed the table KPI: several matches append their
			// results, and the last match's total record count remains.
			List<TableStatisticsEntity> availableStatsList = statisticsManager.fetchAvailableStatisticsForTable(profileRunId, modelName, profileRuntimeToTableEntity.getTableName());
			for (TableStatisticsEntity tableStatisticsEntity : availableStatsList) {
				if (tableStatisticsEntity.getAggregatorType().equals(ExtendedAggregatorType.RowLevelCompleteness.toString())) {
					AggregationResults completenessKPI = tableStatisticsEntity.getAggregationResults();
					tableSummary.getCompletenessKPI().addResults(completenessKPI.getResults());
					tableSummary.getCompletenessKPI().setTotalRecordCount(completenessKPI.getTotalRecordCount());
				}
			}
			// Column and record counts are set only when the recorded table name also appears in
			// the configuration; otherwise both stay zero. Example: table orders recorded under
			// model sales in a Model run gets the size of the configured sales.orders column list
			// and that table's processed record count.
			switch (profileRuntimeEntity.getType()) {
				case Model:
					ModelProfileConfiguration modelProfileConfiguration = (ModelProfileConfiguration) profileConfiguration;
					List<DataModel> dataModels = modelProfileConfiguration.getDataModels();
					for (DataModel dataModel : dataModels) {
						if (modelName.equals(dataModel.getModelInfo().getName())) {
							for (Table table : dataModel.getTables()) {
								if (profileRuntimeToTableEntity.getTableName().equals(table.getName())) {
									tableSummary.setNumOfColumns(table.getColumns().size());
									tableSummary.setNumOfRecords(profileRuntimeToTableEntity.getRecordsProcessed());
									// This break leaves only the table loop, so later models with
									// the same name are still scanned and can overwrite the
									// counts.
									break;
								}
							}
						}
					}
					break;
				case Connection:
					ConnectionProfileConfiguration connectionProfileConfiguration = (ConnectionProfileConfiguration) profileConfiguration;
					List<ConnectionSource> connectionSources = connectionProfileConfiguration.getDataModels();
					for (ConnectionSource dataModel : connectionSources) {
						if (modelName.equals(dataModel.getDataSourceInfo().getDataSourceName())) {
							for (Table table : dataModel.getTables()) {
								if (profileRuntimeToTableEntity.getTableName().equals(table.getName())) {
									tableSummary.setNumOfColumns(table.getColumns().size());
									tableSummary.setNumOfRecords(profileRuntimeToTableEntity.getRecordsProcessed());
									break;
								}
							}
						}
					}
					break;
				// As in fetchSummaryForTable, file models are matched by table name alone,
				// ignoring modelName.
				case File:
					FileProfileConfiguration fileProfileConfiguration = (FileProfileConfiguration) profileConfiguration;
					List<FileModel> fileModels = fileProfileConfiguration.getDataModels();
					for (FileModel dataModel : fileModels) {
						for (Table table : dataModel.getTables()) {
							if (profileRuntimeToTableEntity.getTableName().equals(table.getName())) {
								tableSummary.setNumOfColumns(table.getColumns().size());
								tableSummary.setNumOfRecords(profileRuntimeToTableEntity.getRecordsProcessed());
								break;
							}
						}
					}
					break;
				default:
					break;
			}
			// The summary is added whether or not a configuration match set its counts.
			tableSummaries.add(tableSummary);
		}

		return tableSummaries;
	}

	/**
	 * Shared by both fetch methods; it turns a missing run into a ProfilingException that names
	 * the id.
	 */
	private ProfileRuntimeEntity getProfileRuntimeEntity(long profileRunId) throws ProfilingException {
		ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager.getProfileRuntimeEntity(profileRunId);
		if (null == profileRuntimeEntity) {
			throw new ProfilingException("No profile run with id " + profileRunId);
		}
		return profileRuntimeEntity;
	}

	/**
	 * Delegates straight to the persistence manager with no check; an empty list yields an empty
	 * summary list.
	 */
	private List<ProfileRuntimeToTableEntity> getProfilerRuntimeTableEntities(long profileRunId, String modelName){
		return profilerRuntimePersistenceManager.getProfilerRuntimeTableEntities(profileRunId, modelName);
	}
}
