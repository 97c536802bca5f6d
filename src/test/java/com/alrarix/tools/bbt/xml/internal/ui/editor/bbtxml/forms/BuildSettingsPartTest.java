/*
 * Checks that BuildSettingsPart shows each helper action it is given as a hyperlink, in order,
 * with the action's label and tooltip. Pressing Enter on a link must run only that action. Each
 * action is a JFace Action wrapped in BlackBerryTabletXMLEditorActionAdapter and records its label
 * in ran when it runs.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.ui.sdk.BlackBerryTabletXMLEditorActionAdapter;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.jupiter.api.Test;

class BuildSettingsPartTest {

    /**
     * Labels of the actions that ran, in run order; a new list for each test instance.
     */
    private final List<String> ran = new ArrayList<>();

    private BlackBerryTabletXMLEditorActionAdapter action(String label) {
        Action action = new Action(label) {
            @Override
            public void run() {
                ran.add(label);
            }
        };
        action.setToolTipText(label + " tip");
        // The adapter's supplier always yields null, since no editor exists here.
        return new BlackBerryTabletXMLEditorActionAdapter(Suppliers.ofInstance(null), action);
    }

    /**
     * Walks children depth-first in creation order, so links come back in the order the part made
     * them.
     */
    private static void collect(Control control, List<Hyperlink> links) {
        if (control instanceof Hyperlink) {
            links.add((Hyperlink) control);
        } else if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                collect(child, links);
            }
        }
    }

    @Test
    void eachOfTheHelpersActionsIsALinkThatRunsIt() {
        Shell shell = new Shell(Display.getDefault());
        try {
            new BuildSettingsPart(FormFactory.on(shell), List.of(action("Run"), action("Sign")));
            List<Hyperlink> links = new ArrayList<>();
            collect(shell, links);
            assertEquals(List.of("Run", "Sign"), links.stream().map(Hyperlink::getText).toList());
            assertEquals("Sign tip", links.get(1).getToolTipText());

            Event enter = new Event();
            // A KeyDown event carrying '\r' goes to the second link, so only "Sign" may be
            // recorded, not "Run".
            enter.character = '\r';
            links.get(1).notifyListeners(SWT.KeyDown, enter);
            assertEquals(List.of("Sign"), ran);
        } finally {
            shell.dispose();
        }
    }
}
