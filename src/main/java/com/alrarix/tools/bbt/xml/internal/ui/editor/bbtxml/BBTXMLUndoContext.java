/*
 * Gives one editor's operations their own undo context. UndoContext matches only the same
 * instance, so two editors' histories stay apart.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import org.eclipse.core.commands.operations.UndoContext;

/**
 * The undo context of one editor's operations; it matches only itself.
 */
class BBTXMLUndoContext extends UndoContext {
    @Override
    public String getLabel() {
        return "BBT XML editor"; //$NON-NLS-1$
    }
}
