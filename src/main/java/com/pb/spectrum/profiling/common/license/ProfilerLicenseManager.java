package com.pb.spectrum.profiling.common.license;

import com.g1.dcg.license.LicenseException;

/**
 * Checks that the profiling licence is in force before a profile is run.
 */
public interface ProfilerLicenseManager {

    void checkLicense() throws LicenseException;
}
