/*
 * A single-method callback, used in these utilities as an eviction handler and as an error
 * handler.
 */
package com.alrarix.tools.utils.collect;

/**
 * A callback taking one input.
 */
public interface Block<T> {

    void apply(T input);
}
