/*
 * A modal dialog that edits the assets of one descriptor file through an AssetsBlock backed by its
 * own BBTBlockModel, and saves the file when OK is pressed. The constructor limits validation to
 * configurations, assets and constraints owned by the container type, and passes any requested
 * configuration name to the block. createDialogArea loads the file into the model, hands the model
 * to the block, and revalidates whenever the model or the selected configuration changes, showing
 * the result in the title area. close disposes the block and then the model.
 */
package com.alrarix.tools.bbt.xml.ui.dialogs;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.util.ConstraintFilter;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.utils.ui.core.StatusUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class AssetsDialog extends TitleAreaDialog {
	private static final String MESSAGE_BLURB = Messages.AssetsDialog_message;

	private final BBTBlockModel model;

	private final AssetsBlock assetsBlock;

	private final String title;

	private final IFile bbtXML;

	public AssetsDialog(String title, Shell parentShell, IFile bbtXML) {
		this(title, parentShell, bbtXML, null);
	}

	public AssetsDialog(String title, Shell parentShell, IFile bbtXML, String configName) {
		super(parentShell);
		this.title = title;
		setShellStyle(SWT.TITLE | SWT.RESIZE);
		setHelpAvailable(false);

		this.bbtXML = bbtXML;

		model = new BBTBlockModel();
		assetsBlock = new AssetsBlock();

		model.setConstraintFilter(new ConstraintFilter() {
			@Override
			public boolean shouldCheck(EObject object, EClassifier constraintOwnerType, String constraint) {
				// Only configurations, assets and constraints declared on the Container type are
				// checked; every other object and constraint is skipped.
				boolean result = false;; 
				if (object instanceof Configuration || object instanceof Asset) {
					result = true;
				} else if (constraintOwnerType == AppDescriptorPackage.Literals.CONTAINER)
					result = true;

				return result;
			}
		});

		// A null name leaves the block with no initial name, so it first selects the whole
		// descriptor row.
		if (configName != null)
			assetsBlock.setInitialConfigurationSelection(configName);
	}


	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}



	protected Control createDialogArea(Composite parent) {
		setTitle(Messages.AssetsDialog_title);
		setMessage(MESSAGE_BLURB);

		// The block's controls must exist before model.setInput, which receives the block control,
		// and before assetsBlock.setInput, which configures the part built here.
		assetsBlock.createContents(parent);
		try {
			model.setInput(bbtXML, assetsBlock.getBlockControl());
			assetsBlock.setInput(model);
		} catch (CoreException e) {
			IStatus status = e.getStatus();
			// Cancellation leaves createDialogArea as OperationCanceledException, and open closes
			// the dialog and turns it into CANCEL. Other failures are only logged, and the dialog
			// opens without a document.
			if (status.getSeverity() == IStatus.CANCEL) {
				throw new OperationCanceledException(status.getMessage());
			}

			BBTXMLUIPlugin.log(e.getStatus());
		}

		Listener validateListener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				validate();
			}
		};
		// One listener serves both sources, so edits to the model and changes of configuration
		// both trigger revalidation; the direct call sets the message shown when the dialog opens.
		model.addListener(validateListener);
		assetsBlock.addListener(validateListener);
		validate();
		return assetsBlock.getBlockControl();
	}

	@Override
	public int open() {
		int result;
		try {
			result = super.open();
		} catch (OperationCanceledException e) {
			// The shell and the block were already created; close disposes them and the model.
			close();
			result = CANCEL;
		}
		return result;
	}

	@Override
	protected void okPressed() {
		try {
			// Saving comes first, so super.okPressed closes the dialog only after a successful
			// save; on failure an error dialog appears and this dialog stays open with its edits.
			model.save();
			super.okPressed();
		} catch (CoreException e) {
			ErrorDialog.openError(getShell(), Messages.AssetsDialog_saveErrDlgTitle,
					NLS.bind(Messages.AssetsDialog_saveErrDlgMessage,
							model.getFilename()), e.getStatus());
		}
	}

	@Override
	public boolean close() {
		assetsBlock.dispose();

		model.dispose();

		return super.close();
	}

	void validate() {
		// Validation uses the selected configuration name, which is null when the descriptor row
		// is selected. Any severity of INFO or above (INFO, WARNING, ERROR or CANCEL) shows the
		// status message, while an OK status restores the blurb.
		IStatus status = model.validate(assetsBlock.getSelectedConfigurationName());
		if (status.getSeverity() >= IStatus.INFO)
			setMessage(status.getMessage(),
					StatusUtil.toMessageProviderSeverity(status.getSeverity()));
		else
			setMessage(MESSAGE_BLURB);
	}
}
