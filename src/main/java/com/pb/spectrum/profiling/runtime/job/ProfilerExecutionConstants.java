/*
 * Shared names, map keys and one numeric default for profiler execution; all are compile-time
 * constants, so a changed value reaches only classes that are recompiled.
 */
package com.pb.spectrum.profiling.runtime.job;

public class ProfilerExecutionConstants {
    
    public static final String PROFILER_JOB_NAME = "ProfilerJobInternal";

    public static final String PROFILER_CONNECTION_NAME = "Connection";
    
    public static final String PROFILER_STAGE_RULES = "profile_rules";
    
    public static final String PROFILER_TABLE_RUN_ID_KEY ="profile_table_run_id";
    
    public static final String PROFILER_DATA_FLOW_FIELDS = "internal_fields";
    
    /**
     * Also the key MetadataIntegrationManagerImpl puts in the profiler connection options.
     */
    public static final String PROFILER_READ_DB_MODELSTORE_NAME = "modelstore";
    
    public static final String PROFILER_RULE_OPTIONS = "rule_options";
    
    public static final int DEFAULT_LIMIT = 10000;
        
    public static final String MAX_ROWS = "maxRows";
        
    public static final String SAMPLING_COUNT_KEY = "count";
    
    public static final String SQL_STATEMENT_KEY = "sqlStatement";
}
