/*
 * Routes the workbench's global edit actions to whichever page of a BBTXMLEditor is active.
 * setActiveEditor builds form actions and undo and redo handlers for the editor's undo context
 * once per editor instance. It also adds display-wide filters that refresh the form actions'
 * enablement. setActivePage then points the global handlers at the Source page's text actions or
 * at those form actions. disposeActions removes all of this before a different editor is taken and
 * on dispose.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions.CopyAction;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions.CutAction;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions.DeleteAction;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions.FormAction;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions.PasteAction;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions.SelectAllAction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Sets the handlers of the workbench's global edit actions for the active page of a {@link BBTXMLEditor}: the
 * Source page's own text actions, or on a form page the form actions and undo and redo in the editor's undo
 * context.
 */
public class BBTXMLEditorContributor extends MultiPageEditorActionBarContributor {

    /**
     * Same order as the formActions array built in setActiveEditor, which setActivePage pairs with
     * this array by index.
     */
    private static final ActionFactory[] FORM_ACTIONS = { ActionFactory.CUT, ActionFactory.COPY, ActionFactory.PASTE,
            ActionFactory.DELETE, ActionFactory.SELECT_ALL };
    /**
     * Reset on every page switch; FIND has no form counterpart, so it has no handler on form
     * pages.
     */
    private static final ActionFactory[] TEXT_ACTIONS = { ActionFactory.CUT, ActionFactory.COPY, ActionFactory.PASTE,
            ActionFactory.DELETE, ActionFactory.SELECT_ALL, ActionFactory.UNDO, ActionFactory.REDO,
            ActionFactory.FIND };

    private BBTXMLEditor editor;
    private FormAction[] formActions;
    private UndoActionHandler undo;
    private RedoActionHandler redo;

    /** Re-checks the form actions' enablement whenever the focus moves or a menu opens. */
    private final Listener focusListener = new Listener() {
        @Override
        public void handleEvent(Event event) {
            if (formActions != null) {
                for (FormAction next : formActions) {
                    // Called with a null selection for every focus-in and show event anywhere on
                    // the display while an editor is set.
                    next.selectionChanged(null);
                }
            }
        }
    };

    @Override
    public void setActiveEditor(IEditorPart part) {
        // The same editor, or a part of another kind, keeps the current actions; only a different
        // BBTXMLEditor rebuilds them.
        if (part instanceof BBTXMLEditor && part != editor) {
            disposeActions();
            editor = (BBTXMLEditor) part;
            formActions = new FormAction[] { new CutAction(editor), new CopyAction(editor), new PasteAction(editor),
                    new DeleteAction(editor), new SelectAllAction(editor) };
            undo = new UndoActionHandler(editor.getSite(), editor.getEditRecorder().getUndoContext());
            redo = new RedoActionHandler(editor.getSite(), editor.getEditRecorder().getUndoContext());
            // Display filters see events from every shell, so disposeActions must remove them, or
            // they would outlive the editor.
            Display.getCurrent().addFilter(SWT.FocusIn, focusListener);
            Display.getCurrent().addFilter(SWT.Show, focusListener);
        }
        super.setActiveEditor(part);
    }

    @Override
    public void setActivePage(IEditorPart activeEditor) {
        IActionBars bars = getActionBars();
        // With no action bars yet, there is nothing to set.
        if (bars == null) {
            return;
        }
        ITextEditor text = activeEditor instanceof ITextEditor ? (ITextEditor) activeEditor : null;
        for (ActionFactory next : TEXT_ACTIONS) {
            // Every text action id is reset first, to the Source page's action or to null, so no
            // handler from the previous page remains.
            bars.setGlobalActionHandler(next.getId(), text == null ? null : text.getAction(next.getId()));
        }
        if (text == null && formActions != null) {
            for (int i = 0; i < FORM_ACTIONS.length; i++) {
                bars.setGlobalActionHandler(FORM_ACTIONS[i].getId(), formActions[i]);
                // Enablement is refreshed on the switch itself, not only at the next focus or show
                // event.
                formActions[i].selectionChanged(null);
            }
            bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undo);
            bars.setGlobalActionHandler(ActionFactory.REDO.getId(), redo);
        }
        // The new handlers show in menus and toolbars only after this update.
        bars.updateActionBars();
    }

    @Override
    public void dispose() {
        disposeActions();
        super.dispose();
    }

    private void disposeActions() {
        // A non-null editor marks that the filters, actions and handlers exist, since all of them
        // are created and removed together.
        if (editor != null) {
            Display.getCurrent().removeFilter(SWT.FocusIn, focusListener);
            Display.getCurrent().removeFilter(SWT.Show, focusListener);
            undo.dispose();
            redo.dispose();
            for (FormAction next : formActions) {
                next.dispose();
            }
            editor = null;
            formActions = null;
        }
    }
}
