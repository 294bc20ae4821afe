package com.pb.spectrum.profiling.config;

/**
 * Constants required for security purposes.
 */
public class SecurityConstants {

    /**
     * Controlled entity type name in security system used to control access to profiles
     */
    public static final String SECURITY_PREFIX = "Metadata Insights.Profile";
}
