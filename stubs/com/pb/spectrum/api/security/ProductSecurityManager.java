package com.pb.spectrum.api.security;

import java.util.Collection;
import java.util.function.Function;

/*
 * Stand-in for the host platform's API: the current user and his permissions on controlled
 * entities.
 */
public interface ProductSecurityManager {

    void registerControlledEntityType(String type, ProductSecurityPermission[] permissions);

    void createControlledEntity(String type, String name);

    /**
     * Throws SecurityException when the permission is denied.
     */
    void checkPermission(String entityName, String type, ProductSecurityPermission permission);

    /**
     * Removes, in place, the elements whose name the permission is denied on.
     */
    void filterCollection(Collection<?> collection, String type, ProductSecurityPermission permission, Function<Object, String> nameOf);

    String getCurrentLoggedInUsername();
}
