package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Control;

/**
 * Base for actions that need the clipboard. Each instance opens its own Clipboard on the editor
 * shell's display when it is constructed, and releases it in dispose.
 */
public abstract class ClipboardAction extends FormAction {

    private final Clipboard clipboard;

    public ClipboardAction(BBTXMLEditor editor, String text, ImageDescriptor image) {
        super(editor, text, image);
        clipboard = new Clipboard(editor.getEditorSite().getShell().getDisplay());
    }

    protected final Clipboard getClipboard() {
        return clipboard;
    }

    @Override
    public void dispose() {
        clipboard.dispose();
    }

    /**
     * focusControl is the display's current focus control and may be null.
     */
    protected abstract void run(Clipboard clipboard, Control focusControl);

    @Override
    public void run() {
        run(getClipboard(), getFocusControl());
    }
}
