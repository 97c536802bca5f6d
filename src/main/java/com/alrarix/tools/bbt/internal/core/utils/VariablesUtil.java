/*
 * Strips string variables from a path, so its last segment can be read without expanding them.
 */
package com.alrarix.tools.bbt.internal.core.utils;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;

/**
 * Paths that may hold string variables ({@code ${name}} or {@code ${name:argument}}).
 */
public final class VariablesUtil {
    /** A variable; group 1 is its argument, if any. */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{[^}:]*(?::([^}]*))?\\}"); //$NON-NLS-1$

    private VariablesUtil() {
    }

    /**
     * The last segment of the path once each variable is replaced by its argument (a
     * {@code ${workspace_loc:/p/a.so}} names a path) or by nothing; null if none is left.
     */
    public static String lastSegment(IPath path) {
        // Each variable becomes its argument, or nothing if it has none. For example,
        // ${workspace_loc:/p/a.so} becomes /p/a.so with last segment a.so, while ${x} alone leaves
        // an empty path and null.
        return IPath.fromOSString(VARIABLE.matcher(path.toString()).replaceAll("$1")).lastSegment(); //$NON-NLS-1$
    }
}
