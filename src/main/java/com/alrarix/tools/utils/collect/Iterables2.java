/*
 * Thin wrappers over Guava's Iterables that return a boolean or null instead of an Optional, so
 * callers test the result with a null check.
 */
package com.alrarix.tools.utils.collect;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

/**
 * Searches over iterables, null when nothing is found.
 */
public final class Iterables2 {

    private Iterables2() {
    }

    /**
     * Whether some element satisfies p.
     */
    public static <T> boolean exists(Iterable<? extends T> iterable, Predicate<? super T> p) {
        // Stops at the first match; an empty iterable answers false.
        return Iterables.any(iterable, p);
    }

    /**
     * The first element satisfying p, or null.
     */
    public static <T> T any(Iterable<? extends T> iterable, Predicate<? super T> p) {
        return Iterables.tryFind(iterable, p).orNull();
    }

    /**
     * The first element that is an instance of type, or null.
     */
    public static <T> T any(Iterable<?> iterable, Class<T> type) {
        // Filtering by Class keeps only non-null instances, so a null element is never returned as
        // a match; an empty or non-matching iterable yields the default null.
        return Iterables.getFirst(Iterables.filter(iterable, type), null);
    }
}
