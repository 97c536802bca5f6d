/*
 * Provides the delete command for the form editor, with the shared delete icons. It does not use
 * the clipboard, so it extends FormAction directly.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor;
import com.alrarix.tools.utils.MultiMethod;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class DeleteAction extends FormAction {

    private final MultiMethod<Void> delete = MultiMethod.on(this, "delete", 1);

    public DeleteAction(BBTXMLEditor editor) {
        super(editor, Messages.DeleteAction_label, PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
        setActionDefinitionId(ActionFactory.DELETE.getCommandId());
    }

    @Override
    protected boolean isEnabledFor(Control focusControl) {
        // Returning false means updateEnablement leaves this action disabled whatever control has
        // focus.
        return false;
    }

    @Override
    public void run() {
        Control control = getFocusControl();

        // getFocusControl yields null when there is no active page, managed form or undisposed
        // form widget, so the dispatch is skipped in that case.
        if (control != null) {
            delete.invoke(this, new Object[] { control });
        }
    }

}
