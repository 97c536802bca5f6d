/*
 * Builds a multi-selection table with bottom buttons through FormFactory on a bare Shell and binds
 * a selection callback to it. It then fires the Select All button and checks that the callback saw
 * both rows in a single call. The button is found by walking the shell's control tree for the
 * control tagged "selAll".
 */
package com.alrarix.tools.bbt.xml.internal.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.TableConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class FormFactoryTest {

    @Test
    void selectAllOnAPlainTableCallsTheBoundCallbackOnce() {
        Shell shell = new Shell(Display.getDefault());
        try {
            TableViewer table = FormFactory.on(shell).table(TableConfiguration.create().input(List.of("a", "b")).style(SWT.MULTI)
                    .buttons(SWT.BOTTOM).contents(ArrayContentProvider.getInstance()).labels(new LabelProvider()));
            List<List<?>> selections = new ArrayList<>();
            FormFactory.bindMultiSelection(table, selections::add);
            clickSelectAll(shell);
            // A single list holding both items: the callback ran once, with the whole input
            // selected.
            assertEquals(List.of(List.of("a", "b")), selections);
        } finally {
            shell.dispose();
        }
    }

    /**
     * Depth-first over the control tree. A control tagged true under selAll gets a synthetic
     * Selection event, and untagged composites are searched recursively.
     */
    private static void clickSelectAll(Composite parent) {
        for (Control next : parent.getChildren()) {
            if (Boolean.TRUE.equals(FormFactory.tag("selAll", next, Boolean.class))) {
                next.notifyListeners(SWT.Selection, new Event());
            } else if (next instanceof Composite) {
                clickSelectAll((Composite) next);
            }
        }
    }
}
