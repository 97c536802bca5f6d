/*
 * Builds a form section of hyperlinks: one for each supplied editor action, then one toggle link
 * that moves the build ID between the app descriptor and a separate file. Every link shares one
 * callback that simply runs its action. doSetFormInput stores the AppDescriptor that the toggle
 * reads and edits, and enables the link. Depending on whether the descriptor references a file,
 * the toggle runs one of two operations through the part's execute. One writes the current ID into
 * a project file and points the descriptor at it. The other reads the file's ID back into the
 * descriptor and offers to delete the file. Problems on the build ID file feature are shown on the
 * toggle link.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.xml.core.commands.AbstractOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IStatusWithResult;
import com.alrarix.tools.bbt.xml.core.commands.StatusWithResult;
import com.alrarix.tools.bbt.xml.core.model.EMFOperationWithResult;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.ui.sdk.AbstractBlackBerryTabletXMLEditorAction;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLEditorAction;
import com.alrarix.tools.utils.collect.Block;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class RelatedSettingsAndActionsPart extends BBTSectionPart {
    /**
     * Build ID used when the descriptor has no ID set, or when the file it references no longer
     * exists.
     */
    private static final int    DEFAULT_BUILD_ID = 1;

    /**
     * Name of the file created at the project root when the build ID is extracted.
     */
    private static final String BUILD_ID_FILE    = "buildnum";

    /**
     * Action behind the toggle link. The descriptor's isSetBuildIDFile decides which direction run
     * takes, and update relabels the link to match.
     */
    private class SetUpBuildIDFile extends AbstractBlackBerryTabletXMLEditorAction {
        /**
         * Operation that reads the ID from the referenced file, stores it inline in the descriptor
         * and clears the file reference.
         */
        class AbsorbBuildNumberFile extends EMFOperationWithResult<Void> {
            private final File    file;
            private final String  path;
            /**
             * Set before deletion is attempted, so once the user answers Yes the operation reports
             * that it cannot be undone, even if the delete then throws.
             */
            private boolean       didDelete;

            AbsorbBuildNumberFile(File fileToAbsorb, String path, String label) {
                super(label);
                this.file = fileToAbsorb;
                this.path = path;
            }

            @Override
            public IStatusWithResult<Void> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                // If the file cannot be read, the failure is logged and the operation ends before
                // the descriptor or the file is touched.
                int buildID = DEFAULT_BUILD_ID;

                // Get the original build ID file value
                try {
                    // Reads the ID from the file through the adapted path resolver. Any exception
                    // counts as an unreadable file and is logged, and the method returns cancel
                    // without touching the descriptor or the file.
                    buildID = app.getBuildID(PathResolvers.adapt(getPathResolver()));
                } catch (Exception e) {
                    BBTXMLUIPlugin.error("Error reading build ID file.", e); //$NON-NLS-1$
                    return StatusWithResult.cancel();
                }

                // Get rid of the file
                try {
                    // The prompt comes before any descriptor change. Choosing Cancel, or a failed
                    // delete, therefore leaves both the file and the descriptor as they were.
                    if (promptToDeleteBuildIDFile()) deleteBuildIDFile();
                } catch (OperationCanceledException e) {
                    return StatusWithResult.cancel();
                } catch (CoreException e) {
                    throw new ExecutionException(Messages.RelatedSettingsAndActionsPart_deleteFailed, e);
                }

                // Set directly.
                app.setBuildID(buildID);
                // Unset after the ID is stored, so the descriptor ends with exactly one source for
                // the build ID.
                app.unsetBuildIDFile();

                return StatusWithResult.OK;
            }

            private boolean promptToDeleteBuildIDFile() {
                // The buttons are Yes, No and Cancel, with Cancel as the default. Any result other
                // than 0 or 1, such as closing the dialog, falls to the default case and cancels.
                MessageDialog dlg = new MessageDialog(setupBuildIDFile.getShell(),
                    Messages.RelatedSettingsAndActionsPart_deletePromptTitle, null,
                    NLS.bind(Messages.RelatedSettingsAndActionsPart_deletePromptMsg, path),
                    MessageDialog.QUESTION, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL,
                            IDialogConstants.CANCEL_LABEL }, 2);
                switch (dlg.open()) {
                    case 0:
                        return true;
                    case 1:
                        return false;
                    default:
                        throw new OperationCanceledException();
                }
            }

            private void deleteBuildIDFile() throws CoreException {
                didDelete = true;
                // A file that maps to a workspace resource is deleted through the workspace, so
                // the workspace sees the change; only the first match is used. Otherwise the plain
                // file is deleted.
                IFile[] wsFiles = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI());
                if (wsFiles.length > 0)
                    wsFiles[0].delete(true, null);
                else file.delete();
            }

            /**
             * Undo is offered only when the file was kept.
             */
            public boolean canUndo() {
                return !didDelete;
            }
        }

        /**
         * Operation that writes the descriptor's build ID as decimal text into a project file,
         * points the descriptor at that file and clears the inline ID.
         */
        class ExtractBuildNumberToFile extends AbstractOperationWithResult<Void> {
            private final IFile file;
            /**
             * Bytes written by execute and kept so that redo can recreate the same file without
             * reading the descriptor again.
             */
            private byte[]      contents;

            ExtractBuildNumberToFile(IFile targetFile, String label) {
                super(label);
                this.file = targetFile;
            }

            @Override
            public IStatusWithResult<Void> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                // An unset ID falls back to DEFAULT_BUILD_ID, so a descriptor without an ID
                // produces a file containing "1".
                int buildID = app.isSetBuildID() ? app.getBuildID() : DEFAULT_BUILD_ID;

                try {
                    // Encoded in the project's default charset; an ID of 42 becomes the bytes of
                    // "42". An unsupported charset name throws UnsupportedCharsetException, which
                    // extractBuildNumberToFile reports in an error dialog.
                    contents = Integer.toString(buildID)
                        .getBytes(Charset.forName(SetUpBuildIDFile.this.getProject().getDefaultCharset()));
                    createFile();
                } catch (CoreException e) {
                    throw new ExecutionException(e.getLocalizedMessage(), e);
                }

                // Only the file's name, not its path, is stored in the descriptor.
                app.setBuildIDFile(file.getName());
                app.unsetBuildID();

                return StatusWithResult.OK;
            }

            private void createFile() throws CoreException {
                // An existing file is replaced. Before this operation is created, run has either
                // found no file or received the user's consent to overwrite.
                if (file.exists()) file.delete(true, null);
                file.create(new ByteArrayInputStream(contents), true, null);
            }

            public boolean canUndo() {
                return true;
            }

            @Override
            public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                try {
                    createFile();
                } catch (CoreException e) {
                    throw new ExecutionException(e.getLocalizedMessage(), e);
                }
                return Status.OK_STATUS;
            }

            /**
             * Undo and redo only delete or recreate the file from the stored contents.
             */
            @Override
            public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                try {
                    file.delete(true, null);
                } catch (CoreException e) {
                    throw new ExecutionException(e.getLocalizedMessage(), e);
                }
                return Status.OK_STATUS;
            }
        }

        /**
         * Starts with the extract label; update switches it once a descriptor is loaded.
         */
        SetUpBuildIDFile(Supplier<IProject> project) {
            super(IBlackBerryTabletXMLEditorAction.ActionKind.OTHER, project,
                Messages.RelatedSettingsAndActionsPart_useBuildFileLink);
            setTooltip(Messages.RelatedSettingsAndActionsPart_toggleBuildIdStorageTooltip);
        }

        /**
         * Enables the link only while a descriptor is loaded. It then picks the extract or absorb
         * label depending on whether a file is referenced, and re-lays out the parent because the
         * new text may differ in width.
         */
        void update() {
            if (app == null) {
                setupBuildIDFile.setEnabled(false);
            } else {
                setupBuildIDFile.setEnabled(true);

                if (!app.isSetBuildIDFile())
                    setLabel(Messages.RelatedSettingsAndActionsPart_useBuildFileLink);
                else setLabel(Messages.RelatedSettingsAndActionsPart_absorbBuildFileLink);

                setupBuildIDFile.setText(getLabel());
                setupBuildIDFile.getParent().layout(true);
            }
        }

        @Override
        public void run() {
            // Guard against error state
            if (app == null) {
                // With no descriptor loaded, this only disables the link.
                update();
                return;
            }

            // If a build ID file is set, then this operation is
            // to reverse it.
            try {
                if (app.isSetBuildIDFile()) {
                    // See if the file still exists
                    File file = new File(getPathResolver().resolve(app, app.getBuildIDFile()));
                    if (file.exists()) {
                        absorbBuildNumberFile(file);
                    } else {
                        // When the referenced file is missing, the default ID is set directly,
                        // outside any operation, and the user is told which file and which default
                        // value were involved.
                        app.setBuildID(DEFAULT_BUILD_ID);
                        app.unsetBuildIDFile();

                        MessageDialog.openInformation(setupBuildIDFile.getShell(),
                            Messages.RelatedSettingsAndActionsPart_defaultBuildNumberUsedTitle,
                            NLS.bind(Messages.RelatedSettingsAndActionsPart_defaultBuildNumberUsedMsg, file.getName(),
                                DEFAULT_BUILD_ID));
                    }
                } else {

                    // Extraction always targets BUILD_ID_FILE in the project. An existing file is
                    // overwritten only after the user confirms.
                    IFile file = getProject().getFile(BUILD_ID_FILE);
                    if (!file.exists() || userPermitsOverwrite(file)) {
                        extractBuildNumberToFile(file);
                    }
                }
            } finally {
                // Runs in every case, including when an operation throws or is cancelled, so the
                // label always matches the descriptor's final state.
                update();
            }
        }

        /**
         * Offers OK and Cancel, with Cancel as the default. Only OK (index 0) permits the
         * overwrite; closing the dialog counts as a refusal.
         */
        private boolean userPermitsOverwrite(IFile file) {
            // Request permission to overwrite
            MessageDialog dialog = new MessageDialog(setupBuildIDFile.getShell(),
                Messages.RelatedSettingsAndActionsPart_buildNumberConflictTitle, null,
                NLS.bind(Messages.RelatedSettingsAndActionsPart_buildNumberConflictMsg, file.getName()),
                MessageDialog.QUESTION, new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 1);
            switch (dialog.open()) {
                case 0:
                    return true;
                default:
                    return false;
            }
        }

        private void absorbBuildNumberFile(File file) {
            // Set the BuildID from the file's contents and offer to delete the file
            try {
                // Runs through the enclosing part's execute. The catch covers an
                // UnsupportedCharsetException thrown from that call and shows it in an error
                // dialog naming the referenced file.
                RelatedSettingsAndActionsPart.this.execute(new AbsorbBuildNumberFile(file, app.getBuildIDFile(),
                    Messages.RelatedSettingsAndActionsPart_absorbBuildFileLabel));
            } catch (UnsupportedCharsetException e) {
                ErrorDialog.openError(getSection().getShell(),
                    Messages.RelatedSettingsAndActionsPart_absorbBuildFileLabel,
                    NLS.bind(Messages.RelatedSettingsAndActionsPart_absorbFailed, app.getBuildIDFile()),
                    BBTXMLUIPlugin.createStatus(e.getLocalizedMessage(), e));
            }
        }

        private void extractBuildNumberToFile(IFile file) {
            try {
                RelatedSettingsAndActionsPart.this.execute(new ExtractBuildNumberToFile(file,
                    Messages.RelatedSettingsAndActionsPart_useBuildFileLabel));
            } catch (UnsupportedCharsetException e) {
                ErrorDialog.openError(getSection().getShell(),
                    Messages.RelatedSettingsAndActionsPart_useBuildFileLabel,
                    NLS.bind(Messages.RelatedSettingsAndActionsPart_createFailed, file.getFullPath()),
                    BBTXMLUIPlugin.createStatus(e.getLocalizedMessage(), e));
            }
        }
    }

    private final IPathResolver    pathResolver;
    /**
     * Assigned by doSetFormInput. While it is null, update and run keep the toggle disabled.
     */
    private AppDescriptor          app;

    private Hyperlink              setupBuildIDFile;
    private SetUpBuildIDFile       setupBuildIDFileAction;

    public RelatedSettingsAndActionsPart(FormFactory factory, Supplier<IProject> project, IPathResolver pathResolver,
            Iterable<? extends IBlackBerryTabletXMLEditorAction> actions) {
        super(factory.section(Messages.GeneralPage_relatedStuffSection, 1, 0));
        this.pathResolver = pathResolver;

        factory.hyperlinks();
        // A single callback, bound to linkActivated, shared by every hyperlink in the section,
        // including the toggle.
        final Block<IBlackBerryTabletXMLEditorAction> callback = FormFactory.callback(this, "linkActivated",
            IBlackBerryTabletXMLEditorAction.class);
        for (IBlackBerryTabletXMLEditorAction next : actions) {
            FormFactory.bind(factory.hyperlink(next.getLabel(), next, next.getTooltip()), callback);
        }
        // The toggle link is created after the supplied actions, so it appears last in the
        // section.
        this.setupBuildIDFileAction = new SetUpBuildIDFile(project);
        final FormFactory.HyperlinkRef<SetUpBuildIDFile> ref = FormFactory.bind(
            factory.hyperlink(setupBuildIDFileAction.getLabel(), setupBuildIDFileAction,
                setupBuildIDFileAction.getTooltip()), callback);
        // Kept so the action can enable and relabel the link, and so problems can be attached to
        // it.
        this.setupBuildIDFile = ref.get();
        factory.hyperlinksDone();
        factory.done();
    }

    final IPathResolver getPathResolver() {
        return pathResolver;
    }

    void linkActivated(IBlackBerryTabletXMLEditorAction action) {
        action.run();
    }

    @Override
    protected void doSetFormInput(Object input) {
        // A non-descriptor input only disables the link; app keeps whatever value it held before.
        if (!(input instanceof AppDescriptor)) {
            if (this.setupBuildIDFile != null) {
                this.setupBuildIDFile.setEnabled(false);
            }
        } else {
            this.app = (AppDescriptor) input;
            if (this.setupBuildIDFile != null) {
                this.setupBuildIDFile.setEnabled(true);
                // Re-evaluates the label against the new descriptor.
                this.setupBuildIDFileAction.update();
            }
        }
    }

    @Override
    public Predicate<? super ProblemManager.ProblemKey> getProblemFilter() {
        // Limits the problems routed to this part to those on the descriptor's build ID file
        // feature.
        return select(AppDescriptorPackage.Literals.APP_DESCRIPTOR__BUILD_ID_FILE);
    }

    @Override
    public void presentProblems(ProblemManager problemManager, Iterable<? extends ProblemManager.ProblemKey> errors) {
        for (ProblemManager.ProblemKey next : errors) {
            // Both the containing class and the feature ID are checked, because feature IDs are
            // numbered per class; every other problem is skipped.
            switch (next.getFeature().getEContainingClass().getClassifierID()) {
                case AppDescriptorPackage.APP_DESCRIPTOR:
                    switch (next.getFeature().getFeatureID()) {
                        case AppDescriptorPackage.APP_DESCRIPTOR__BUILD_ID_FILE:
                            addMessages(problemManager, next, this.setupBuildIDFile);
                            break;
                    }
                    break;
            }
        }
    }

}
