/*
 * Lets a supplier be handed out before its value exists.
 */
package com.alrarix.tools.utils;

import com.google.common.base.Supplier;

/**
 * A supplier whose value is set later; it starts as null.
 */
public class MutableSupplier<T> implements Supplier<T> {

    /**
     * Volatile so that a value set on one thread is seen by get on another.
     */
    private volatile T value;

    @Override
    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
