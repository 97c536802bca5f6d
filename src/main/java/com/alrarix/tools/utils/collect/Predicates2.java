/*
 * Builds Guava predicates that find a method once through Reflector, at creation, and invoke it
 * through Reflector on each test. Before each call the tested input is put into a template
 * argument list at every position marked by VARIABLE.
 */
package com.alrarix.tools.utils.collect;

import com.alrarix.tools.utils.Reflector;
import com.google.common.base.Predicate;

import java.lang.reflect.Method;

/**
 * Predicates calling a method by name.
 */
public final class Predicates2 {

    /**
     * Placeholder in a predicate's arguments for the tested input.
     */
    public static final Object VARIABLE = new Object();

    private Predicates2() {
    }

    /**
     * A predicate calling methodName of declaringType (found as by {@link Reflector}) on target
     * (null for a static method) with arguments, each {@link #VARIABLE} replaced by the input. It
     * is true when the method returns true, and always true if there is no such method. inputType
     * only types the predicate.
     */
    public static <T> Predicate<T> forMethod(Class<?> declaringType, String methodName, Class<?>[] parameterTypes,
            Class<? super T> inputType, final Object target, final Object[] arguments) {
        // The lookup happens only here; every apply reuses this Method.
        final Method method = Reflector.findMethod(declaringType, methodName, parameterTypes);
        return new Predicate<T>() {
            @Override
            public boolean apply(T input) {
                if (method == null) {
                    return true;
                }
                // Cloning gives each call its own array, so filling in VARIABLE never changes the
                // template shared by later or concurrent tests: {VARIABLE, 5} becomes {input, 5}
                // only in the copy.
                Object[] args = arguments.clone();
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == VARIABLE) {
                        args[i] = input;
                    }
                }
                // Boolean.TRUE.equals counts a null or non-Boolean result as false instead of
                // failing on a cast.
                return Boolean.TRUE.equals(Reflector.invoke(method, target, args));
            }
        };
    }
}
