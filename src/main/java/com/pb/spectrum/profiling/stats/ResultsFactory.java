/*
 * Turns stored JSON text into an AggregationResults object with Jackson.
 */
package com.pb.spectrum.profiling.stats;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;

import java.io.IOException;

public class ResultsFactory {

    /*
     * Parse json, Identify the correct data type & create object
     */
    public static AggregationResults getProfilingResults(String resultType, String resultsAsJSON) throws ProfilingException {

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            // The switch has only a default branch, so resultType selects nothing and every input
            // becomes an AggregationResultsImpl; a null resultType still throws
            // NullPointerException from the string switch.
            switch (resultType) {

                default:
                    return objectMapper.readValue(resultsAsJSON, AggregationResultsImpl.class);

            }

        } catch (IOException e) {
            // Jackson parse and mapping errors, which are IOExceptions, are rethrown as
            // ProfilingException.
            throw new ProfilingException(e);
        }

    }

}
