/*
 * Selects all text in the focused text field. It is bound to the select-all command, has no icon
 * and uses no clipboard, so it extends FormAction directly.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLEditor;
import com.alrarix.tools.utils.MultiMethod;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.ActionFactory;

public class SelectAllAction extends FormAction {

    private final MultiMethod<Void> selectAll = MultiMethod.on(this, "selectAll", 1);

    public SelectAllAction(BBTXMLEditor editor) {
        super(editor, Messages.SelectAllAction_label, null);
        setActionDefinitionId(ActionFactory.SELECT_ALL.getCommandId());
    }

    @Override
    protected boolean isEnabledFor(Control focusControl) {
        return focusControl instanceof Text;
    }

    @Override
    public void run() {
        Control control = getFocusControl();

        // Unlike the clipboard actions, run fetches the focus control itself and skips the
        // MultiMethod call when nothing has focus.
        if (control != null) {
            selectAll.invoke(this, new Object[] { control });
        }
    }

    // invoked by name through MultiMethod
    public void selectAll(Text text) {
        text.selectAll();
    }
}
