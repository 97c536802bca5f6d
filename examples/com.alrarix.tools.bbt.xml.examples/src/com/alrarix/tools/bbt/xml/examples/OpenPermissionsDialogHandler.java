/*
 * Opens the permissions example dialog on the selected file, reusing
 * OpenAssetsDialogHandler.selectedFile so both commands pick the file the same way.
 */
package com.alrarix.tools.bbt.xml.examples;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the {@link PermissionsDialog} on the selected descriptor.
 */
public class OpenPermissionsDialogHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		new PermissionsDialog(HandlerUtil.getActiveShell(event),
				OpenAssetsDialogHandler.selectedFile(event)).open();
		return null;
	}
}
