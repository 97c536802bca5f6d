/*
 * Gives reverse iteration over a list through Guava's reversed view, without copying the list.
 */
package com.alrarix.tools.utils.collect;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

/**
 * Iterators over collections.
 */
public final class Iterators2 {

    private Iterators2() {
    }

    /**
     * Iterates list from the last element to the first.
     */
    public static <T> Iterator<T> reverseIterator(List<T> list) {
        // The reversed list is a live view, so later changes to list show through it.
        return Lists.reverse(list).iterator();
    }
}
