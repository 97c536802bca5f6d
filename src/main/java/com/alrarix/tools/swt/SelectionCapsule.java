/*
 * Remembers which control inside a root had focus, along with its text selection, so focus can be
 * put back after the UI is refreshed or rebuilt. on installs a display-wide FocusIn filter that
 * updates current and calls back whenever focus moves to a different control within root; the
 * filter is removed when root is disposed. preserveSelection captures current as a Token holding a
 * weak reference plus the path of child indices from root. restoreSelection uses the reference if
 * that control still lives, and otherwise follows the path into the rebuilt tree. Both
 * updateSelection and restoreSelection set current first, so the FocusIn that follows is not
 * reported.
 */
package com.alrarix.tools.swt;

import com.alrarix.tools.utils.collect.Block;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Tracks the focused control inside a root control, and keeps and restores it with its text
 * selection (of a Text or Combo), also when the control has been rebuilt at the same place.
 */
public final class SelectionCapsule {

    private final Control root;
    private final Block<? super Control> onSelectionMoved;
    /**
     * The last control known to have focus inside root. It may since have been disposed, which
     * preserveSelection checks.
     */
    private Control current;

    private SelectionCapsule(Control root, Block<? super Control> onSelectionMoved) {
        this.root = root;
        this.onSelectionMoved = onSelectionMoved;
    }

    /**
     * Tracks the focus inside root until it is disposed; each move of the focus to another control
     * inside root is passed to onSelectionMoved.
     */
    public static SelectionCapsule on(Control root, Block<? super Control> onSelectionMoved) {
        final SelectionCapsule result = new SelectionCapsule(root, onSelectionMoved);
        final Display display = root.getDisplay();
        final Listener filter = new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The filter sees FocusIn for every control on the display, so it keeps only
                // controls under root and ignores repeated focus on the tracked control.
                if (event.widget instanceof Control && result.contains((Control) event.widget)
                        && event.widget != result.current) {
                    result.current = (Control) event.widget;
                    result.onSelectionMoved.apply(result.current);
                }
            }
        };
        display.addFilter(SWT.FocusIn, filter);
        // Display filters outlive widgets, so the filter is removed together with root. Otherwise
        // it would keep running and keep this capsule reachable.
        root.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                display.removeFilter(SWT.FocusIn, filter);
            }
        });
        return result;
    }

    /**
     * Takes the focused control, if inside root, as the tracked one, without a callback.
     */
    public void updateSelection() {
        Control focus = root.getDisplay().getFocusControl();
        if (contains(focus)) {
            current = focus;
        }
    }

    /**
     * A token of the tracked control and its selection, or null if none is tracked.
     */
    public Object preserveSelection() {
        if (current == null || current.isDisposed()) {
            return null;
        }
        List<Integer> path = new ArrayList<Integer>();
        // Collects child indices from root downwards; inserting at 0 keeps them in top-down order.
        // For example, [1, 0] means the first child of root's second child.
        for (Control c = current; c != root; c = c.getParent()) {
            path.add(0, indexOf(c));
        }
        Point selection = null;
        // Only Text and Combo keep a selection. For other controls it stays null and only focus is
        // restored.
        if (current instanceof Text) {
            selection = ((Text) current).getSelection();
        } else if (current instanceof Combo) {
            selection = ((Combo) current).getSelection();
        }
        return new Token(current, path, selection);
    }

    /**
     * Focuses the control of token (the same one, or the one now at its place) and restores its
     * selection, without a callback. Nothing happens for null or a control outside root.
     */
    public void restoreSelection(Object token) {
        if (token == null) {
            return;
        }
        Token saved = (Token) token;
        Control control = saved.control.get();
        // Falls back to the path when the original control was collected or disposed. A
        // non-Composite on the way, or an index beyond the current children, yields null, and then
        // nothing is restored.
        if (control == null || control.isDisposed()) {
            control = root;
            for (int i = 0; control != null && i < saved.path.size(); i++) {
                Control[] children = control instanceof Composite ? ((Composite) control).getChildren() : new Control[0];
                control = saved.path.get(i) < children.length ? children[saved.path.get(i)] : null;
            }
        }
        // The contains check also rejects a live control that has since been moved out of root.
        if (control != null && contains(control)) {
            current = control;
            control.setFocus();
            if (saved.selection != null) {
                if (control instanceof Text) {
                    // The saved range is clamped to the current text length, because a rebuilt
                    // control may hold shorter text. A saved (3, 8) over 5 characters becomes (3,
                    // 5).
                    int length = ((Text) control).getCharCount();
                    ((Text) control).setSelection(Math.min(saved.selection.x, length), Math.min(saved.selection.y, length));
                } else if (control instanceof Combo) {
                    int length = ((Combo) control).getText().length();
                    ((Combo) control).setSelection(new Point(Math.min(saved.selection.x, length), Math.min(saved.selection.y, length)));
                }
            }
        }
    }

    private boolean contains(Control control) {
        for (Control c = control; c != null; c = c.getParent()) {
            if (c == root) {
                return true;
            }
        }
        return false;
    }

    private static int indexOf(Control control) {
        // Position among the parent's current children, which is the same list restoreSelection
        // indexes into.
        return Arrays.asList(control.getParent().getChildren()).indexOf(control);
    }

    private static final class Token {
        /**
         * Held weakly so that a kept token does not hold a disposed or replaced control in memory.
         */
        final WeakReference<Control> control;
        final List<Integer> path;
        final Point selection;

        Token(Control control, List<Integer> path, Point selection) {
            this.control = new WeakReference<Control>(control);
            this.path = path;
            this.selection = selection;
        }
    }
}
