/*
 * Gathers the preference node qualifier and keys that the SDK registry and the debug token manager
 * read through the preferences service.
 */
package com.alrarix.tools.bbt.internal.core;

/**
 * The preferences of the core: node qualifier and keys.
 */
public final class CorePreferences {
    /** The node qualifier, the plug-in id. */
    public static final String QUALIFIER = "com.alrarix.tools.bbt.xml.ui"; //$NON-NLS-1$
    /** The folder of the SDK (project, instance and default scopes). */
    public static final String SDK_LOCATION = "sdk.location"; //$NON-NLS-1$
    /** The debug token files, separated by {@link java.io.File#pathSeparator}. */
    public static final String DEBUG_TOKENS = "debug.tokens"; //$NON-NLS-1$

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private CorePreferences() {
    }
}
