/*
 * Pastes into the focused text field and is enabled only while a Text has focus and the clipboard
 * holds text. When it runs, it passes the focus control through a MultiMethod keyed on paste to
 * paste(Text).
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor;
import com.alrarix.tools.utils.MultiMethod;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class PasteAction extends ClipboardAction {

    private final MultiMethod<Void> paste = MultiMethod.on(this, "paste", 1);

    public PasteAction(BBTXMLEditor editor) {
        super(editor, Messages.PasteAction_label, PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
                .getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
        setActionDefinitionId(ActionFactory.PASTE.getCommandId());
    }

    @Override
    protected boolean isEnabledFor(Control focusControl) {
        // SWT's getContents returns null when no data of the text type is available, which
        // disables the action. The instanceof test runs first, so the clipboard is read only when
        // a Text has focus.
        return focusControl instanceof Text && getClipboard().getContents(TextTransfer.getInstance()) != null;
    }

    @Override
    protected void run(Clipboard clipboard, Control focusControl) {
        paste.invoke(this, new Object[] { focusControl });
    }

    // invoked by name through MultiMethod
    public void paste(Text text) {
        text.paste();
    }
}
