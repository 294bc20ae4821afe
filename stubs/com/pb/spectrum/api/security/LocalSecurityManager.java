package com.pb.spectrum.api.security;

/*
 * Stand-in for the host platform's API: the security manager. One configured user holds every
 * permission except those a test denies.
 */

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class LocalSecurityManager implements ProductSecurityManager {

    private final Map<String, ProductSecurityPermission[]> entityTypes = new ConcurrentHashMap<>();
    private final Set<List<String>> entities = ConcurrentHashMap.newKeySet();
    private final Set<List<Object>> denied = ConcurrentHashMap.newKeySet();
    private volatile String currentUser = "admin";

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    /** Denies the permission on the entity of that name, whatever its type. */
    public void deny(String entityName, ProductSecurityPermission permission) {
        denied.add(List.of(entityName, permission));
    }

    @Override
    public void registerControlledEntityType(String type, ProductSecurityPermission[] permissions) {
        entityTypes.put(type, permissions.clone());
    }

    @Override
    public void createControlledEntity(String type, String name) {
        entities.add(List.of(type, name));
    }

    @Override
    public void checkPermission(String entityName, String type, ProductSecurityPermission permission) {
        if (isDenied(entityName, permission)) {
            throw new SecurityException("User " + currentUser + " has no " + permission + " permission on " + type + " " + entityName);
        }
    }

    @Override
    public void filterCollection(Collection<?> collection, String type, ProductSecurityPermission permission, Function<Object, String> nameOf) {
        collection.removeIf(element -> isDenied(nameOf.apply(element), permission));
    }

    @Override
    public String getCurrentLoggedInUsername() {
        return currentUser;
    }

    private boolean isDenied(String entityName, ProductSecurityPermission permission) {
        return denied.contains(List.of(entityName, permission));
    }
}
