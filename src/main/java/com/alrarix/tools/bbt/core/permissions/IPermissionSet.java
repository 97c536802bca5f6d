package com.alrarix.tools.bbt.core.permissions;

import java.util.Collection;

/**
 * A working set of an SDK's permissions, each of them included or not. It belongs to its caller.
 */
public interface IPermissionSet {
    /** All permissions, in display order. */
    Collection<? extends IPermission> getAllPermissions();

    /** The permissions currently included. */
    Collection<? extends IPermission> getIncludedPermissions();

    /** The permission with the given id, or null if there is none (or the id is null). */
    IPermission getPermission(String id);

    /** Marks the permission as included. */
    void include(IPermission permission);

    /** Marks the permission as not included. */
    void exclude(IPermission permission);
}
