package com.pb.spectrum.profiling.core.stats.persistence.column.virtual;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.profiling.core.stats.persistence.StatisticsEntity;

/**
 * One statistic of a virtual column (a value a rule derives from several columns of a row) in a
 * table run, built by the profiling job.
 */
@NodeEntity
public class VirtualColumnStatisticsEntity extends StatisticsEntity {
}
