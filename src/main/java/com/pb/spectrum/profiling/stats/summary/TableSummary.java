/*
 * Serializable holder for one table's summary: its name, configured column count, records
 * processed, and a row-level completeness KPI filled by fetchSummaryForModel.
 */
package com.pb.spectrum.profiling.stats.summary;

import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;

import java.io.Serializable;

public class TableSummary implements Serializable{

	private String tableName;
	private int numOfColumns;
	private long numOfRecords;
	/**
	 * Created eagerly and given no setter, so callers add results to it in place without a null
	 * check.
	 */
	private AggregationResults completenessKPI = new AggregationResultsImpl(); 
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public int getNumOfColumns() {
		return numOfColumns;
	}
	public void setNumOfColumns(int numOfColumns) {
		this.numOfColumns = numOfColumns;
	}
	public long getNumOfRecords() {
		return numOfRecords;
	}
	public void setNumOfRecords(long numOfRecords) {
		this.numOfRecords = numOfRecords;
	}
	public AggregationResults getCompletenessKPI() {
		return completenessKPI;
	}
}
