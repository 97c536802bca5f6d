/*
 * Dispatches a call by name to whichever overload best fits the runtime types of the arguments.
 * Candidates are collected once, by Reflector.findMethods, when on is called. Each invoke derives
 * the argument types and lets Reflector.select pick the most specific applicable candidate.
 */
package com.alrarix.tools.utils;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Calls the method of a given name that best fits the runtime types of the arguments. Candidates
 * are found as by {@link Reflector}; when none applies, nothing is called.
 */
public final class MultiMethod<R> {

    private final List<Method> candidates;

    private MultiMethod(List<Method> candidates) {
        this.candidates = candidates;
    }

    /**
     * The methods named name with arity parameters of target's class, or of target itself if it
     * is a Class. Having none is allowed.
     */
    public static <R> MultiMethod<R> on(Object target, String name, int arity) {
        // Passing a Class looks up that class's own methods, such as static ones that are invoked
        // with a null receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        return new MultiMethod<R>(Reflector.findMethods(type, name, arity));
    }

    /**
     * Invokes the most specific candidate accepting receiver and args (a null argument fits any
     * reference parameter) and returns its result, or returns null if no candidate applies.
     */
    @SuppressWarnings("unchecked")
    public R invoke(Object receiver, Object... args) {
        // args.length must match the arity given to on, because candidates are checked by indexing
        // these types with each parameter position.
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        Method method = Reflector.select(candidates, receiver, types);
        return method == null ? null : (R) Reflector.invoke(method, receiver, args);
    }
}
