/*
 * Base for editor actions that act on whichever widget holds keyboard focus in the active form
 * page. Subclasses decide from that control through isEnabledFor, and updateEnablement turns their
 * answer into the action's enabled state each time selectionChanged is called.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.editor.IFormPage;

public abstract class FormAction extends Action {

    private final BBTXMLEditor editor;

    public FormAction(BBTXMLEditor editor, String text, ImageDescriptor image) {
        super(text, image);
        this.editor = editor;
    }

    protected final BBTXMLEditor getEditor() {
        return editor;
    }

    /**
     * The selection argument is ignored; only the current focus control drives enablement.
     */
    public void selectionChanged(ISelection selection) {
        updateEnablement();
    }

    protected void updateEnablement() {
        Control focus = getFocusControl();
        // A null focus disables the action without calling isEnabledFor, so subclasses never
        // receive null there.
        setEnabled(focus != null && isEnabledFor(focus));
    }

    protected abstract boolean isEnabledFor(Control focusControl);

    /** Releases what the action holds; nothing by default. */
    public void dispose() {
    }

    protected final Control getFocusControl() {
        Control result = null;

        if (editor.getActivePageInstance() != null) {
            IFormPage page = editor.getActivePageInstance();

            if (page != null && page.getManagedForm() != null) {
                Control context = page.getManagedForm().getForm();

                // The form widget is checked for disposal before its display is asked for the
                // focus control; otherwise the result stays null.
                if (!context.isDisposed()) {
                    result = context.getDisplay().getFocusControl();
                }
            }
        }

        return result;
    }
}
