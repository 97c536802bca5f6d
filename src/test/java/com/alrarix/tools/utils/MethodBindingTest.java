/*
 * Tests MethodBinding, which binds a named method on a target into a Block. Non-public methods are
 * allowed, and arguments are given as parameter types or as fixed values. A missing or mismatched
 * method gives a block that does nothing. It also tests MultiMethod, which picks among overloads
 * by the runtime types of the arguments and returns null when nothing applies.
 */
package com.alrarix.tools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alrarix.tools.utils.collect.Block;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MethodBindingTest {

    static class Target {
        final List<String> calls = new ArrayList<>();

        void text(Object value) {
            calls.add("text " + value);
        }

        private void none() {
            calls.add("none");
        }

        void checked(CharSequence item, boolean on) {
            calls.add("checked " + item + " " + on);
        }

        void changed(Integer key, String value) {
            calls.add("changed " + key + " " + value);
        }
    }

    /**
     * Fills both slots of a Duple, so a two-parameter binding gets both values from one apply.
     */
    static class Duo extends MethodBinding.Duple<String, Boolean> {
        Duo(String first, Boolean second) {
            setFirst(first);
            setSecond(second);
        }
    }

    @Test
    void bindsNonPublicMethodsByNameAndMissingOnesDoNothing() {
        Target target = new Target();
        MethodBinding.<String>bind(target, "text", String.class).apply("a");
        // Null parameter types bind the no-argument method, and the applied value is dropped.
        MethodBinding.bind(target, "none", null).apply("ignored");
        // checked is declared with CharSequence and boolean, yet binds with String and Boolean:
        // assignable and unboxed types match.
        MethodBinding.<String, Boolean>bind(target, "checked", String.class, Boolean.class).apply(new Duo("b", true));
        // A non-Class argument such as 7 is a fixed value. The block fills the String slot, giving
        // "changed 7 c"; the next line fixes the trailing "d" instead.
        MethodBinding.<String>bind(target, "changed", 7, String.class).apply("c");
        MethodBinding.<Integer>bind(target, "changed", Integer.class, "d").apply(8);
        // Neither a missing name nor a two-argument binding of the one-parameter text yields a
        // call; the list holds exactly the five calls above.
        MethodBinding.<String>bind(target, "renamed", String.class).apply("lost");
        MethodBinding.<Integer>bind(target, "text", Integer.class, "arity").apply(1);
        assertEquals(List.of("text a", "none", "checked b true", "changed 7 c", "changed 8 d"), target.calls);
    }

    @Test
    void bindsMethodOfAnonymousClass() {
        List<String> calls = new ArrayList<>();
        // The method lives on an anonymous class and is not public, yet binding still reaches it.
        Object anonymous = new Object() {
            @SuppressWarnings("unused")
            void linkSelected(String link) {
                calls.add(link);
            }
        };
        Block<String> block = MethodBinding.bind(anonymous, "linkSelected", String.class);
        block.apply("x");
        assertEquals(List.of("x"), calls);
    }

    static class Base {
        String copy(Object o) {
            return "base object";
        }

        String copy(CharSequence s) {
            return "base chars";
        }
    }

    static class Derived extends Base {
        @Override
        String copy(CharSequence s) {
            return "derived chars";
        }
    }

    @Test
    void multiMethodPicksMostSpecificOverrideByRuntimeType() {
        Derived target = new Derived();
        MultiMethod<String> copy = MultiMethod.on(target, "copy", 1);
        // A String is a CharSequence, so the most specific overload wins, and Derived's override
        // of it is called.
        assertEquals("derived chars", copy.invoke(target, "text"));
        assertEquals("base object", copy.invoke(target, 1));
        // A null argument fits both overloads; the more specific CharSequence one is chosen.
        assertEquals("derived chars", copy.invoke(target, new Object[] { null }));

        MultiMethod<String> delete = MultiMethod.on(target, "delete", 1);
        // A missing method name or a receiver that is not a Derived both yield null instead of
        // throwing.
        assertNull(delete.invoke(target, "text"));
        assertNull(MultiMethod.<String>on(target, "copy", 1).invoke(new Object(), "receiver of another type"));
    }
}
