/*
 * Keeps an SDK's permissions keyed by id in input order, plus the subset currently included, kept
 * in the order they were included. Callers see both through unmodifiable views, and these views
 * follow later include and exclude calls.
 */
package com.alrarix.tools.bbt.internal.core.sdk;

import com.alrarix.tools.bbt.core.permissions.IPermission;
import com.alrarix.tools.bbt.core.permissions.IPermissionSet;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A working set over a list of permissions.
 */
class PermissionSet implements IPermissionSet {
    /**
     * A later permission with an id already seen replaces the earlier value but keeps the earlier
     * position.
     */
    private final Map<String, IPermission> all = new LinkedHashMap<>();
    /**
     * include does not check membership in all. Adding and removing go by the permission's equals.
     */
    private final Set<IPermission> included = new LinkedHashSet<>();

    PermissionSet(Iterable<? extends IPermission> permissions) {
        for (IPermission next : permissions) {
            all.put(next.getID(), next);
        }
    }

    @Override
    public Collection<? extends IPermission> getAllPermissions() {
        return Collections.unmodifiableCollection(all.values());
    }

    @Override
    public Collection<? extends IPermission> getIncludedPermissions() {
        return Collections.unmodifiableSet(included);
    }

    @Override
    public IPermission getPermission(String id) {
        return all.get(id);
    }

    @Override
    public void include(IPermission permission) {
        included.add(permission);
    }

    @Override
    public void exclude(IPermission permission) {
        included.remove(permission);
    }
}
