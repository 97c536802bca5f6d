/*
 * Checks that VariablesUtil.lastSegment returns a path's file name even when the path starts with
 * or is wrapped in a ${...} variable, and returns null when the path is only a variable.
 */
package com.alrarix.tools.bbt.internal.core.utils;

import static com.alrarix.tools.bbt.internal.core.utils.VariablesUtil.lastSegment;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

class VariablesUtilTest {

    @Test
    void lastSegmentLooksThroughVariables() {
        assertEquals("libfoo.so", lastSegment(new Path("build/libfoo.so")));
        // A leading variable is skipped, and the last plain segment is returned.
        assertEquals("libc.so", lastSegment(new Path("${SOME_VAR}/usr/lib/libc.so")));
        // Inside a variable with an argument, the last segment of the argument is used.
        assertEquals("a.so", lastSegment(new Path("${workspace_loc:/proj/a.so}")));
        assertNull(lastSegment(new Path("${project_loc}")));
    }
}
