/*
 * Drives OperationExecutor the way the form parts do, over a real DefaultOperationHistory and one
 * UndoContext. An EditRecorder is attached to the same descriptor. Helper operations are opened
 * through the executor, the test applies their result to the model, and the operation is closed.
 * The SWT event loop is then drained, because commits and the close are posted with asyncExec. The
 * tests undo and redo through the history and check the model, the number of undo entries and the
 * selection values handed back.
 */
package com.alrarix.tools.bbt.xml.internal.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mockStatic;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.ui.sdk.BasicAssetsHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.BasicConfigurationsHelper;
import com.alrarix.tools.ide.emf.edit.util.EditRecorder;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/** Form edits as the editor records them: the parts' operations through the executor, plain edits through the recorder. */
class OperationExecutorTest {

    private final Display display = Display.getDefault();
    private final IOperationHistory history = new DefaultOperationHistory();
    private final IUndoContext context = new UndoContext();
    private final List<Object> restored = new ArrayList<>();
    private final AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
    private final Asset asset = AppDescriptorFactory.eINSTANCE.createAsset();
    /**
     * The supplier gives the executor the descriptor it works on, and the recorder gets the same
     * history and context, so both kinds of edit share one undo stack.
     */
    private final OperationExecutor executor = OperationExecutor.getInstance(context, history, () -> app);

    /**
     * The asset starts as an entry-point binary with target hello, which is the state the
     * type-change test expects back after undo.
     */
    OperationExecutorTest() {
        asset.setSourcePath("hello");
        asset.setTargetPath("hello");
        asset.setEntry(true);
        asset.setType("Qnx/Elf");
        app.getAssets().add(asset);
        new ResourceImpl().getContents().add(app);
        // The recorder is attached only after the asset and resource are set up, so none of this
        // setup is recorded. Commits are posted through display::asyncExec, and each recorded step
        // captures the string "selection". restored receives that string on every undo and redo.
        new EditRecorder<String>(history, context, display::asyncExec).attach(app, changes -> "selection", restored::add);
    }

    /** As the parts do: open the helper's operation, apply its result to the model, close; then let the UI thread run. */
    private <T> void run(IOperationWithResult<T> operation, Consumer<T> apply) {
        // The result is applied between open and close, so the model change falls inside the
        // executor's operation.
        apply.accept(executor.openOperation(operation));
        executor.closeOperation(true);
        settle();
    }

    /**
     * readAndDispatch returns false once nothing is queued, so the loop ends when all posted work
     * has run.
     */
    private void settle() {
        while (display.readAndDispatch()) {
            // run the posted commits and the deferred close
        }
    }

    private List<String> names() {
        return app.getConfigurations().stream().map(Configuration::getName).toList();
    }

    @Test
    void buildConfigurationsAreAddedDuplicatedRenamedAndRemovedInUndoableSteps() throws ExecutionException {
        BasicConfigurationsHelper helper = new BasicConfigurationsHelper();
        run(helper.createConfiguration(app), app.getConfigurations()::add);
        Configuration added = app.getConfigurations().get(0);
        run(helper.copyConfiguration(added), app.getConfigurations()::add);
        Configuration copy = app.getConfigurations().get(1);
        // The consumer applies the new name to copy itself instead of using the operation's
        // result.
        run(helper.setConfigurationName(copy, () -> "Release"), renamed -> copy.setName("Release"));
        run(helper.deleteConfiguration(added), removed -> app.getConfigurations().remove(added));
        assertEquals(List.of("Release"), names());

        history.undo(context, null, null);
        // The delete is undone first, which brings the original back ahead of the renamed copy.
        assertEquals(List.of("Configuration 1", "Release"), names());
        history.undo(context, null, null);
        // Undoing the rename restores the copy's generated name.
        assertEquals(List.of("Configuration 1", "Copy of Configuration 1"), names());
        history.undo(context, null, null);
        history.undo(context, null, null);
        assertEquals(List.of(), names());
        assertEquals(0, history.getUndoHistory(context).length);
    }

    @Test
    void anAssetTypeChangeAndATypedValueAreUndoneAndRedoneWithTheSelectionRestored() throws ExecutionException {
        BasicAssetsHelper helper = new BasicAssetsHelper(Suppliers.ofInstance(null), null);
        // The operation has already updated the asset's target, entry flag and type, so the
        // consumer has nothing to apply.
        run(helper.setAssetType(asset, () -> BBTAssetType.SHARED_LIBRARY), updated -> { });
        // A plain edit outside the executor; the recorder records it once its posted commit runs
        // in settle.
        app.setPackageName("com.example");
        settle();
        // One entry for the type change and one for the package name.
        assertEquals(2, history.getUndoHistory(context).length);

        history.undo(context, null, null);
        assertNull(app.getPackageName());
        history.undo(context, null, null);
        // Back to the state set up in the constructor.
        assertEquals(List.of("hello", true, "Qnx/Elf"), List.of(asset.getTargetPath(), asset.isEntry(), asset.getType()));
        history.redo(context, null, null);
        history.redo(context, null, null);
        settle();
        // After both redos the asset is a non-entry under lib/ and the package name is set again.
        assertEquals(List.of("lib/hello", false, "com.example"), List.of(asset.getTargetPath(), asset.isEntry(), app.getPackageName()));
        // Two undos and two redos each handed the recorded selection back once.
        assertEquals(List.of("selection", "selection", "selection", "selection"), restored);
        // Redo moves both entries back to the undo side, so the count is two again.
        assertEquals(2, history.getUndoHistory(context).length);
    }

    @Test
    void anOperationOpenedWithALabelRunsWithoutAnUndoContext() {
        // getInstance with only a null context: the operation runs under the given label, and its
        // result is returned with no closeOperation call.
        Configuration added = OperationExecutor.getInstance(null).openOperation("Add", new BasicConfigurationsHelper().createConfiguration(app));
        assertEquals("Configuration 1", added.getName());
    }

    /** The failure is logged (the plug-in's log is stubbed outside a workbench) and reported as not done. */
    @Test
    void aPlainOperationThatFailsIsReportedAsNotDone() {
        AbstractOperation failing = new AbstractOperation("Fail") {
            @Override
            public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                throw new ExecutionException("failed");
            }

            @Override
            public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
                return null;
            }

            @Override
            public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
                return null;
            }
        };
        // try-with-resources closes the static mock before any other test runs on this thread.
        try (MockedStatic<BBTXMLUIPlugin> log = mockStatic(BBTXMLUIPlugin.class)) {
            // execute reports false when the operation's execute throws.
            assertFalse(executor.execute(failing));
            settle();
            // openOperation returns false for the failed plain operation, and closeOperation is
            // still called to end it.
            assertFalse(executor.openOperation(failing));
            executor.closeOperation(true);
            settle();
        }
    }
}
