/*
 * Provides one shared no-op Block that is reused for every element type through an unchecked cast.
 */
package com.alrarix.tools.utils.collect;

/**
 * Stock blocks.
 */
public final class Blocks {

    private static final Block<Object> PASS = new Block<Object>() {
        @Override
        public void apply(Object input) {
            // nothing
        }
    };

    private Blocks() {
    }

    /**
     * A block that does nothing.
     */
    @SuppressWarnings("unchecked")
    public static <T> Block<T> pass() {
        // The cast cannot fail at use, because PASS never reads its input, so one instance serves
        // every T.
        return (Block<T>) PASS;
    }
}
