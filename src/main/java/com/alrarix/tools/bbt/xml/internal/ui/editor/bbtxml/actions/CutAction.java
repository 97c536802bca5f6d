/*
 * Cuts the focused text field's selection. It reuses the copy action's enablement and dispatch and
 * sets its own label, icons and command id.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor;

import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class CutAction extends CopyAction {

    public CutAction(BBTXMLEditor editor) {
        super(editor, Messages.CutAction_label, PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
        setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
        setActionDefinitionId(ActionFactory.CUT.getCommandId());
    }

    /**
     * Overriding copy instead of adding a cut method lets the inherited run, with its MultiMethod
     * on the name copy, end up calling text.cut() here.
     */
    @Override
    // invoked by name through MultiMethod
    public void copy(Text text) {
        text.cut();
    }
}
