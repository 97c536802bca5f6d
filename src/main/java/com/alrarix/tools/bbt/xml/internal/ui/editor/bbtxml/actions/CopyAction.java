/*
 * Copies the focused text field's selection when the editor's copy command runs, and is the base
 * for the cut action. The action is enabled only when a Text has focus. When it runs, it passes
 * the focus control to a MultiMethod keyed on the name copy, which reaches copy(Text).
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor;
import com.alrarix.tools.utils.MultiMethod;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class CopyAction extends ClipboardAction {

    /**
     * The name and the argument count of one given here must match copy(Text) below, including any
     * subclass override, because that method is reached only through this object.
     */
    private final MultiMethod<Void> copy = MultiMethod.on(this, "copy", 1);

    public CopyAction(BBTXMLEditor editor) {
        this(editor, Messages.CopyAction_label, PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
        setActionDefinitionId(ActionFactory.COPY.getCommandId());
    }

    public CopyAction(BBTXMLEditor editor, String text, ImageDescriptor image) {
        super(editor, text, image);
    }

    @Override
    protected boolean isEnabledFor(Control focusControl) {
        return focusControl instanceof Text;
    }

    @Override
    protected void run(Clipboard clipboard, Control focusControl) {
        copy.invoke(this, new Object[] { focusControl });
    }

    // invoked by name through MultiMethod
    public void copy(Text text) {
        text.copy();
    }
}
