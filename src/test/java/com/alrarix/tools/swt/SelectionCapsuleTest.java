/*
 * Tests a capsule kept per page composite. It reports which control gained focus through a
 * callback and saves that control's text selection as an opaque token. The capsule reapplies the
 * token to a rebuilt control on its own page and ignores tokens from other pages.
 */
package com.alrarix.tools.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class SelectionCapsuleTest {

    @Test
    void restoresASelectionOnTheRebuiltControlOfItsOwnPageOnly() {
        Shell shell = new Shell(Display.getDefault());
        try {
            Composite page1 = new Composite(shell, SWT.NONE);
            Composite page2 = new Composite(shell, SWT.NONE);
            Text text = new Text(page1, SWT.SINGLE);
            text.setText("hello");
            text.setSelection(1, 3);
            List<Control> moved = new ArrayList<>();
            SelectionCapsule one = SelectionCapsule.on(page1, moved::add);
            SelectionCapsule two = SelectionCapsule.on(page2, moved::add);
            // A synthetic FocusIn lets page1's capsule notice the text field; the callback
            // receives it exactly once.
            text.notifyListeners(SWT.FocusIn, new Event());
            assertEquals(List.of(text), moved);
            Object token = one.preserveSelection();

            // The token belongs to page1, so page2's capsule does nothing with it and still has no
            // selection to preserve.
            two.restoreSelection(token);
            assertNull(two.preserveSelection());

            text.dispose();
            // A new field with the same text replaces the disposed one on page1; restoring maps
            // the token onto it and selects 1 to 3.
            Text rebuilt = new Text(page1, SWT.SINGLE);
            rebuilt.setText("hello");
            one.restoreSelection(token);
            assertEquals(new Point(1, 3), rebuilt.getSelection());
            // Restoring reports no new focus move.
            assertEquals(List.of(text), moved);
        } finally {
            shell.dispose();
        }
    }
}
