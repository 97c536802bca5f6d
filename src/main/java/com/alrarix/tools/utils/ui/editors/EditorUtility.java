/*
 * Searches every page of every workbench window for an editor that matches both input and id,
 * always on the display thread: inline when called there, otherwise through a blocking syncExec.
 * It returns null when the workbench is not running or nothing matches.
 */
package com.alrarix.tools.utils.ui.editors;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Lookup of open editors.
 */
public final class EditorUtility {

    private EditorUtility() {
    }

    /**
     * The open editor of any workbench window with this input and id, if it is an instance of
     * type; else null. Editors not yet restored are not restored. Callable from any thread.
     */
    public static <T extends IEditorPart> T findEditor(final IEditorInput input, final String editorId, final Class<T> type) {
        if (!PlatformUI.isWorkbenchRunning()) {
            return null;
        }
        // A one-element array serves as a cell the Runnable can write to; syncExec has finished
        // before it is read.
        final Object[] result = new Object[1];
        Display display = PlatformUI.getWorkbench().getDisplay();
        Runnable find = new Runnable() {
            @Override
            public void run() {
                for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
                    for (IWorkbenchPage page : window.getPages()) {
                        for (IEditorReference ref : page.findEditors(input, editorId,
                                IWorkbenchPage.MATCH_INPUT | IWorkbenchPage.MATCH_ID)) {
                            // false leaves editors that are not restored as null, and
                            // isInstance(null) is false, so they are skipped.
                            IEditorPart editor = ref.getEditor(false);
                            if (type.isInstance(editor)) {
                                result[0] = editor;
                                // The first match in window, page and reference order wins; return
                                // ends the whole search.
                                return;
                            }
                        }
                    }
                }
            }
        };
        if (display.getThread() == Thread.currentThread()) {
            find.run();
        } else {
            display.syncExec(find);
        }
        // cast of null gives null, so no match returns null without an exception.
        return type.cast(result[0]);
    }
}
