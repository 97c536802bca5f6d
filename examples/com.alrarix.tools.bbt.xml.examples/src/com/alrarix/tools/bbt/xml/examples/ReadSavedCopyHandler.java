/*
 * Shows the package name and version of the selected descriptor, as read by a separate, forked
 * document provider that uses the active shell for its prompts. The provider is connected to the
 * input before its document is read and disconnected after, and it is released in every case.
 */
package com.alrarix.tools.bbt.xml.examples;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLDocumentProvider;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Reads the selected descriptor through a forked document provider, which keeps a model of its own: when an
 * open editor holds unsaved edits of the file, the provider first asks to save them. Shows what was saved.
 */
public class ReadSavedCopyHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		Shell shell = HandlerUtil.getActiveShell(event);
		FileEditorInput input = new FileEditorInput(OpenAssetsDialogHandler.selectedFile(event));
		BBTXMLDocumentProvider provider = BBTXMLDocumentProvider.fork(new SameShellProvider(shell));
		try {
			provider.connect(input);
			AppDescriptor app = provider.getBBTXMLDocument(input).getAppDescriptor(false);
			MessageDialog.openInformation(shell, Messages.ReadSavedCopyHandler_title,
					NLS.bind(Messages.ReadSavedCopyHandler_message, app.getPackageName(), app.getPackageVersion()));
			// disconnect runs only when reading and showing succeed; release in the finally block
			// runs on every path, including after an exception.
			provider.disconnect(input);
		} catch (CoreException e) {
			// A status with CANCEL severity is dropped silently; any other failure is shown in an
			// error dialog under the handler's title.
			if (e.getStatus().getSeverity() != IStatus.CANCEL) {
				ErrorDialog.openError(shell, Messages.ReadSavedCopyHandler_title, null, e.getStatus());
			}
		} finally {
			provider.release();
		}
		return null;
	}
}
