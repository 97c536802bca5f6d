/*
 * Builds Block callbacks that forward their input to a method of a target object, found by name
 * through Reflector. Each bind variant fixes how the input is spread into an argument array and
 * which argument types the lookup uses. binding does the lookup once and wraps the result. A
 * missing method is not an error: the block is still made but does nothing when applied.
 */
package com.alrarix.tools.utils;

import com.alrarix.tools.utils.collect.Block;

import java.lang.reflect.Method;
import java.util.function.Function;

/**
 * Blocks that call a method of a target by name. The method is looked up once, when bound, with
 * the declared types (see {@link Reflector}); a name with no matching method gives a block that
 * does nothing.
 */
public final class MethodBinding {

    private MethodBinding() {
    }

    /**
     * Binds a method taking one inputType argument, or a no-arg method if inputType is null (the
     * input is then ignored).
     */
    public static <T> Block<T> bind(Object target, String methodName, Class<? super T> inputType) {
        if (inputType == null) {
            // An empty types array is passed, so only methods with zero parameters match.
            return binding(target, methodName, input -> new Object[0]);
        }
        return binding(target, methodName, input -> new Object[] { input }, inputType);
    }

    /**
     * Binds a two-argument method, called with the duple's components, read during the call.
     */
    public static <T, U> Block<Duple<T, U>> bind(Object target, String methodName, Class<? super T> firstType, Class<? super U> secondType) {
        return binding(target, methodName, input -> new Object[] { input.getFirst(), input.getSecond() }, firstType, secondType);
    }

    /**
     * Binds a two-argument method, called with the input and then the constant.
     */
    public static <T> Block<T> bind(Object target, String methodName, Class<? super T> firstType, Object secondConstant) {
        // The lookup uses the constant's runtime class. A null constant gives a null type, which
        // matches any reference parameter but no primitive one.
        return binding(target, methodName, input -> new Object[] { input, secondConstant }, firstType, typeOf(secondConstant));
    }

    /**
     * Binds a two-argument method, called with the constant and then the input.
     */
    public static <T> Block<T> bind(Object target, String methodName, Object firstConstant, Class<? super T> secondType) {
        return binding(target, methodName, input -> new Object[] { firstConstant, input }, typeOf(firstConstant), secondType);
    }

    private static Class<?> typeOf(Object constant) {
        return constant == null ? null : constant.getClass();
    }

    private static <T> Block<T> binding(final Object target, String methodName, final Function<T, Object[]> arguments, Class<?>... types) {
        // Looked up against the target's runtime class, so methods declared in a superclass or in
        // an anonymous subclass can be bound.
        final Method method = Reflector.findMethod(target.getClass(), methodName, types);
        return new Block<T>() {
            @Override
            public void apply(T input) {
                if (method != null) {
                    // Exceptions thrown by the method reach whoever applies the block, unwrapped
                    // as Reflector.invoke does.
                    Reflector.invoke(method, target, arguments.apply(input));
                }
            }
        };
    }

    /**
     * A pair of values passed to a two-argument binding. Subclasses may expose the setters.
     */
    public static class Duple<T, U> {
        /**
         * Both fields start as null and are set only by subclasses through the protected setters.
         */
        private T first;
        private U second;

        protected Duple() {
        }

        public T getFirst() {
            return first;
        }

        public U getSecond() {
            return second;
        }

        protected void setFirst(T first) {
            this.first = first;
        }

        protected void setSecond(U second) {
            this.second = second;
        }
    }
}
