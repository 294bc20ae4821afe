package com.g1.dcg.license;

/*
 * Stand-in for the host platform's API: the licence manager of an installation that holds no
 * profiling licence, so every check is refused.
 */

import com.pb.spectrum.profiling.common.license.ProfilerLicenseManager;

public class RefusingLicenseManager implements ProfilerLicenseManager {

    @Override
    public void checkLicense() throws LicenseException {
        throw new LicenseException("No licence is installed for profiling");
    }
}
