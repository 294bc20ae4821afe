package com.pb.spectrum.api.security;

/*
 * Stand-in for the host platform's API: the permissions on a controlled entity.
 */
public enum ProductSecurityPermission {
    READ, CREATE, WRITE, DELETE, EXECUTE
}
