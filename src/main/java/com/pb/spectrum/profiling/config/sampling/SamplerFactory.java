/*
 * Chooses a Sampler from a sampling configuration's type: "TOP" yields a LimitSampler over the
 * configuration's map, while a null configuration or any other type gives null, so callers must
 * check the result.
 */
package com.pb.spectrum.profiling.config.sampling;

import java.io.IOException;

public class SamplerFactory {

    public static Sampler getSamplerInstance(SamplingConfiguration samplingConfiguration) throws IOException {

        if(null==samplingConfiguration){
            return null;
        }

        // A string switch throws NullPointerException when getType() returns null, so the type
        // must be set whenever the configuration itself is present.
        switch (samplingConfiguration.getType()) {
            case "TOP":
                return new LimitSampler(samplingConfiguration.getConfiguration());
            default:
                return null;
        }
    }
}
