/*
 * Checks that the adapter wraps a JFace Action as an editor action of kind OTHER, and that
 * BuildSettingsPart shows it as a hyperlink. The link carries the action's text and tooltip and
 * runs the action when activated. A real SWT shell hosts the form and is disposed in finally even
 * if an assertion fails.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.base.Suppliers;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.BuildSettingsPart;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.jupiter.api.Test;

class BlackBerryTabletXMLEditorActionAdapterTest {

    /**
     * Depth-first search of the control tree that returns the first Hyperlink found, or null if
     * there is none.
     */
    private static Hyperlink link(Control control) {
        if (control instanceof Hyperlink)
            return (Hyperlink) control;
        if (control instanceof Composite)
            for (Control next : ((Composite) control).getChildren()) {
                Hyperlink result = link(next);
                if (result != null)
                    return result;
            }
        return null;
    }

    @Test
    void aWrappedJFaceActionIsALinkThatRunsIt() {
        AtomicInteger runs = new AtomicInteger();
        Action action = new Action("Say hello") { //$NON-NLS-1$
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
        action.setToolTipText("Says hello"); //$NON-NLS-1$
        // The supplier yields null; only the wrapped action's label, tooltip and run are
        // exercised.
        IBlackBerryTabletXMLEditorAction adapter = new BlackBerryTabletXMLEditorActionAdapter(Suppliers.ofInstance(null), action);
        assertEquals(IBlackBerryTabletXMLEditorAction.ActionKind.OTHER, adapter.kind());

        Shell shell = new Shell(Display.getDefault());
        try {
            // The part is built with the adapter as its only action, so the first hyperlink in its
            // section is the one for this action.
            BuildSettingsPart part = new BuildSettingsPart(FormFactory.on(new ManagedForm(shell)), List.of(adapter));
            Hyperlink link = link(part.getSection());
            assertEquals("Say hello", link.getText()); //$NON-NLS-1$
            assertEquals("Says hello", link.getToolTipText()); //$NON-NLS-1$

            Event enter = new Event();
            // A KeyDown carrying a carriage return activates the hyperlink without a real mouse
            // click. Exactly one run proves the action fired once.
            enter.character = '\r';
            link.notifyListeners(SWT.KeyDown, enter);
            assertEquals(1, runs.get());
        } finally {
            shell.dispose();
        }
    }
}
