package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.profiling.core.stats.persistence.StatisticsEntity;

/**
 * One table-level statistic (e.g. row-level completeness) of a table run, built by the profiling
 * job.
 */
@NodeEntity
public class TableStatisticsEntity extends StatisticsEntity {
}
