/*
 * Wraps Eclipse's Adapters.adapt to get an object's view as a given type.
 */
package com.alrarix.tools.bbt.internal.core.utils;

import org.eclipse.core.runtime.Adapters;

/**
 * Adapting objects.
 */
public final class Adaptables {
    /**
     * No instances; the class offers static helpers only.
     */
    private Adaptables() {
    }

    /**
     * The object itself if it is of the type, else its adapter to the type; null if it has none or
     * the object is null.
     */
    public static <T> T adapt(Object adaptable, Class<T> type) {
        return Adapters.adapt(adaptable, type);
    }
}
