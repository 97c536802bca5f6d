/*
 * Wraps a backing map so that get computes and stores missing values through the factory, while
 * every other Map operation goes straight to the backing map through ForwardingMap. The two
 * factory methods differ only in that backing map: either a concurrent map with weak keys and weak
 * values, or a size-bounded, access-ordered LinkedHashMap behind a synchronized wrapper.
 */
package com.alrarix.tools.utils.collect;

import com.google.common.base.Function;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that computes the value of a missing key on {@link #get(Object)}, through a factory.
 * Both kinds are safe for use from several threads.
 */
public final class Cache<K, V> extends ForwardingMap<K, V> {

    private final Map<K, V> delegate;
    private final Function<? super K, ? extends V> factory;

    private Cache(Map<K, V> delegate, Function<? super K, ? extends V> factory) {
        this.delegate = delegate;
        this.factory = factory;
    }

    /**
     * A cache holding keys (compared by identity) and values weakly; an entry goes when either is
     * collected.
     */
    public static <K, V> Cache<K, V> doublyWeak(Function<? super K, ? extends V> factory) {
        return new Cache<K, V>(new MapMaker().weakKeys().weakValues().<K, V>makeMap(), factory);
    }

    /**
     * A cache of at most maxSize entries, the least recently used of which is removed on overflow
     * and passed to evictionHandler. Neither remove nor clear calls the handler.
     */
    public static <K, V> Cache<K, V> lru(final int maxSize, Function<? super K, ? extends V> factory, final Block<? super V> evictionHandler) {
        // The true flag selects access order, so each get or put moves its entry to the end, and
        // the eldest entry is the least recently used; 16 and 0.75f are LinkedHashMap's usual
        // capacity and load factor.
        return new Cache<K, V>(Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insertion. With maxSize 2, inserting a third key makes the
                // size 3, so the eldest value goes to the handler and that entry is dropped,
                // leaving 2.
                boolean result = size() > maxSize;
                if (result) {
                    evictionHandler.apply(eldest.getValue());
                }
                return result;
            }
        }), factory);
    }

    @Override
    protected Map<K, V> delegate() {
        return delegate;
    }

    /**
     * Returns the value of key, computing and storing it first if it is missing.
     */
    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        // Only this method uses the factory; containsKey and entrySet see stored entries alone. A
        // null from the factory stores nothing and is returned, so the next get calls the factory
        // again. For lru caches the factory runs while the wrapper's lock is held, so a slow
        // factory blocks other callers.
        return delegate.computeIfAbsent((K) key, factory);
    }
}
