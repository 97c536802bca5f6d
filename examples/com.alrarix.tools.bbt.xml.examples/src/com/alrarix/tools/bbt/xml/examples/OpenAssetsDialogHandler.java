/*
 * Opens the assets dialog on the file picked in the current selection; its selectedFile lookup is
 * also reused by the permissions and saved-copy handlers.
 */
package com.alrarix.tools.bbt.xml.examples;

import com.alrarix.tools.bbt.xml.ui.dialogs.AssetsDialog;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the {@link AssetsDialog} on the selected descriptor; the dialog saves it on OK.
 */
public class OpenAssetsDialogHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		new AssetsDialog(Messages.OpenAssetsDialogHandler_title, HandlerUtil.getActiveShell(event),
				selectedFile(event)).open();
		return null;
	}

	/**
	 * Takes the first element of the current structured selection and adapts it to a workspace
	 * file; callers get null for an empty selection or for an element that does not adapt to a
	 * file.
	 */
	static IFile selectedFile(ExecutionEvent event) {
		return Adapters.adapt(HandlerUtil.getCurrentStructuredSelection(event).getFirstElement(), IFile.class);
	}
}
