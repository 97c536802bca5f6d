/*
 * Supplies the reflective lookup and invocation that MethodBinding and MultiMethod rely on.
 * findMethods gathers same-named methods of a given arity from a class up through its
 * superclasses. select picks the most specific of them that is applicable, and invoke calls it and
 * unwraps InvocationTargetException. tryCast and create are small helpers that return null instead
 * of throwing.
 */
package com.alrarix.tools.utils;

import com.google.common.base.Throwables;
import com.google.common.primitives.Primitives;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Casts, instantiation and the lenient method lookup that the name-bound callbacks share. Lookup
 * walks the declared methods of a class and its superclasses, so non-public methods and methods
 * of anonymous classes are found; parameters match by assignability, primitives by their wrappers.
 */
public class Reflector {

    /**
     * Shared instance for callers of create, the only instance method.
     */
    public static final Reflector INSTANCE = new Reflector();

    /**
     * Returns o cast to type, or null when o is null or of another type.
     */
    public static <T> T tryCast(Object o, Class<T> type) {
        return type.isInstance(o) ? type.cast(o) : null;
    }

    /**
     * Instantiates type through its no-arg constructor, or returns null on any failure.
     */
    public <T> T create(Class<? extends T> type) {
        try {
            // getDeclaredConstructor also finds a non-public constructor, but newInstance still
            // fails, giving null, when that constructor is not accessible from here.
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * The most specific method of type named name whose parameters accept argTypes (a null entry
     * accepts any reference type), or null if there is none.
     */
    public static Method findMethod(Class<?> type, String name, Class<?>... argTypes) {
        // No receiver is passed, so candidates are not filtered by receiver type here.
        return select(findMethods(type, name, argTypes.length), null, argTypes);
    }

    /**
     * Invokes method, rethrowing the cause of an InvocationTargetException (checked ones wrapped).
     */
    public static Object invoke(Method method, Object receiver, Object... args) {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            // Unchecked causes, whether RuntimeException or Error, are rethrown unchanged; checked
            // causes are wrapped in a RuntimeException.
            Throwables.throwIfUnchecked(e.getCause());
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Methods named name with arity parameters, declared in type or its superclasses, most derived
     * first; overridden ones are left out, and all are made accessible.
     */
    static List<Method> findMethods(Class<?> type, String name, int arity) {
        List<Method> result = new ArrayList<>();
        // Keyed by the parameter type list. Because the walk starts at the most derived class, the
        // first method with a given signature wins and a superclass method it overrides is
        // skipped.
        Set<List<Class<?>>> seen = new HashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Bridge methods are skipped because they duplicate a real method with erased
                // types. The signature enters seen before trySetAccessible runs, so if that call
                // fails, the method is dropped and an inherited one with the same signature is not
                // used either.
                if (m.getName().equals(name) && m.getParameterCount() == arity && !m.isBridge()
                        && seen.add(Arrays.asList(m.getParameterTypes())) && m.trySetAccessible()) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    /**
     * The most specific of candidates applicable to receiver (unless null) and argTypes, or null.
     */
    static Method select(List<Method> candidates, Object receiver, Class<?>[] argTypes) {
        Method result = null;
        for (Method m : candidates) {
            if (isApplicable(m, receiver, argTypes)
                    && (result == null || isApplicable(result, null, m.getParameterTypes()))) {
                result = m;
            }
        }
        return result;
    }

    private static boolean isApplicable(Method m, Object receiver, Class<?>[] argTypes) {
        // With a receiver, instance methods whose declaring class the receiver is not an instance
        // of are rejected. Static methods, and calls with a null receiver, skip this check.
        if (receiver != null && !Modifier.isStatic(m.getModifiers()) && !m.getDeclaringClass().isInstance(receiver)) {
            return false;
        }
        Class<?>[] params = m.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            // Both sides are wrapped, so int and Integer match each other; a null type fits every
            // parameter except a primitive one. No widening is done: an Integer argument does not
            // fit a long parameter, because Long is not assignable from Integer.
            if (argTypes[i] == null ? params[i].isPrimitive()
                    : !Primitives.wrap(params[i]).isAssignableFrom(Primitives.wrap(argTypes[i]))) {
                return false;
            }
        }
        return true;
    }
}
