/*
 * Lets the user edit a descriptor's permissions. The file is loaded into a BBTBlockModel when the
 * dialog area is built, and an ActionsBlock shows that model. OK saves the model and closes the
 * dialog only if the save worked, and close disposes the block and the model. Below the block, a
 * link runs a plain JFace action wrapped in the editor-action interface.
 */
package com.alrarix.tools.bbt.xml.examples;

import com.alrarix.tools.bbt.xml.ui.dialogs.ActionsBlock;
import com.alrarix.tools.bbt.xml.ui.dialogs.BBTBlockModel;
import com.alrarix.tools.bbt.xml.ui.sdk.BlackBerryTabletXMLEditorActionAdapter;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLEditorAction;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the permissions of a descriptor in an {@link ActionsBlock}, saved on OK, and a link that runs
 * a JFace action wrapped as an editor action.
 */
public class PermissionsDialog extends Dialog {
	private final IFile file;

	/**
	 * One model per dialog: it is filled in createDialogArea, saved in okPressed and disposed in
	 * close.
	 */
	private final BBTBlockModel model = new BBTBlockModel();

	private final ActionsBlock block = new ActionsBlock();

	public PermissionsDialog(Shell parentShell, IFile file) {
		super(parentShell);
		this.file = file;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The title shows the file's full workspace path, so the file must not be null by the time
		// the shell is configured.
		newShell.setText(NLS.bind(Messages.PermissionsDialog_title, file.getFullPath()));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		// The block's controls are created before the model is loaded. A load failure is reported
		// on the parent shell and leaves the block without input, while the dialog still opens.
		block.createContents(area);
		try {
			model.setInput(file, area);
			block.setInput(model);
		} catch (CoreException e) {
			ErrorDialog.openError(getParentShell(), null, null, e.getStatus());
		}

		// The adapter is built with the model's project even if loading failed. Running it shows
		// the file's project name in an information box on this dialog's shell.
		final IBlackBerryTabletXMLEditorAction action = new BlackBerryTabletXMLEditorActionAdapter(
				model.getProject(), new Action(Messages.PermissionsDialog_action) {
					@Override
					public void run() {
						MessageDialog.openInformation(getShell(), getText(),
								NLS.bind(Messages.PermissionsDialog_actionRun, file.getProject().getName()));
					}
				});
		Link link = new Link(area, SWT.NONE);
		// The whole label is wrapped in one anchor, so a click anywhere on it fires a Selection
		// event, which runs the action.
		link.setText("<a>" + action.getLabel() + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$
		link.addListener(SWT.Selection, event -> action.run());
		return area;
	}

	@Override
	protected void okPressed() {
		try {
			// Saving comes first. super.okPressed, which closes the dialog, runs only if save does
			// not throw, so on failure the error is shown and the dialog stays open with the
			// edits.
			model.save();
			super.okPressed();
		} catch (CoreException e) {
			ErrorDialog.openError(getShell(), null, null, e.getStatus());
		}
	}

	@Override
	public boolean close() {
		// The block and the model are disposed before the shell goes away, whether the dialog is
		// closed by OK, Cancel or the window itself.
		block.dispose();
		model.dispose();
		return super.close();
	}
}
