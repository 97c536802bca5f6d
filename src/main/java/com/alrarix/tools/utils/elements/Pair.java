/*
 * A value pair whose equality and hash both come from its two components through
 * java.util.Objects, so equal pairs also hash alike and work as map keys.
 */
package com.alrarix.tools.utils.elements;

import java.util.Objects;

/**
 * An immutable pair of values, equal to another pair with equal values.
 */
public final class Pair<A, B> {

    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<A, B>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        // Null components compare equal to null, so Pair.of(null, "a") equals Pair.of(null, "a").
        // The type arguments are not compared.
        return obj instanceof Pair && Objects.equals(first, ((Pair<?, ?>) obj).first)
                && Objects.equals(second, ((Pair<?, ?>) obj).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
