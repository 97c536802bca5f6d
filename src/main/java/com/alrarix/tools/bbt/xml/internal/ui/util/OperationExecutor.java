package com.alrarix.tools.bbt.xml.internal.ui.util;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.xml.core.commands.AbstractOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.CompositeOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IStatusWithResult;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.ide.emf.edit.util.EditRecorder;
import com.alrarix.tools.utils.collect.Cache;
import com.alrarix.tools.utils.ui.core.DisplayUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.widgets.Display;

/**
 * Runs operations against one undo context so that nested operations end up as a single undo step.
 * A depth counter tells the outermost call from nested ones.
 */
public class OperationExecutor {

    /**
     * Return a NOP operation executor if there is no context, otherwise
     * return a normal one.
     * @param context
     * @return
     */
    public static OperationExecutor getInstance(IUndoContext context) {
        // A null context gets a new executor on every call. Any other context gets one shared
        // executor, created on first lookup.
        return context == null ? new NullOperationExecutor() : executors.get(context);
    }


    /**
     * Get an Operation executor which has been initialized.
     * If the context is null, produce a phony executor.
     * @param context
     * @param history
     * @param model
     *
     * @return
     */
    public static OperationExecutor getInstance(IUndoContext context, IOperationHistory history, Supplier<? extends EObject> model) {
        OperationExecutor result = getInstance(context);
        if(context != null) {
            // fill in the history and model if they are still unset
            result.init(history, model);
        }
        return result;
    }

    /**
     * Keyed by undo context. A missing entry is built on lookup, with no history or model until
     * init runs.
     */
    private static Cache<IUndoContext, OperationExecutor> executors =
        Cache.doublyWeak(new Function<IUndoContext, OperationExecutor>() {
            public OperationExecutor apply(final IUndoContext input) {
                return new OperationExecutor(input);
            }
        });

    private final IUndoContext context;

    private Supplier<? extends EObject> model;
    private IOperationHistory history;
    private final Display display;
    private boolean wasCancelled;
    
    /**
     * Nested operation depth, so that we know if we must do anything special.
     */
    private int operationDepth = 0;

    OperationExecutor(IUndoContext context) {
        this.wasCancelled = false;
        this.context = context;
        this.display = DisplayUtil.getDisplay();
    }

    
    /**
     * The first non-null history and model win, and later calls never replace them. So callers
     * sharing a context must pass the same ones.
     */
    private void init(IOperationHistory history, Supplier<? extends EObject> model) {
        if(this.history == null) {
            // only set the history if none has been set yet.
            this.history = history;
        }
        if(this.model == null) {
            // only set the model if none has been set yet.
            this.model = model;
        }
    }


    /**
     * The history is kept. A later lookup for this context creates a fresh executor, which needs
     * init again.
     */
    public void dispose() {
        model = null;
        executors.remove(context);
    }

    private <T extends IUndoableOperation> T applyUndoContext(final T operation) {
        operation.addContext(context);
        return operation;
    }

    /**
     * Execute an operation, either as a wrapped operation, or as a normal operation,
     * depending on op depth.
     *
     * @param operation
     */
    @SuppressWarnings("unchecked")
    public <T> T execute(final IOperationWithResult<T> operation) {

        T result = null;
        // While a history operation is open, this execute is added to it rather than becoming its
        // own undo step.
        if(hasOpenOperation()) {

            // operation exists, so we execute the operation directly
            // at the undo context.
            try {
                // Failures are only logged, and the result is then null.
                IStatusWithResult<T> status = (IStatusWithResult<T>)history.execute(applyUndoContext(operation), new NullProgressMonitor(), null);
                result = status.getResult();
            } catch (final ExecutionException e) {
                BBTXMLUIPlugin.error("Failed to execute operation.", e);
            }

        }
        else { // operation will be the root of this tree.
            // The finally block runs closeOperation even when openOperation throws. A cancelled
            // operation has already been closed, and closeOperation then only clears the flag.
            try {
                // operation doesn't exist, so we tell the operation history to
                // open one
                result = openOperation(operation);
            } finally {
                // operation executed, close
                closeOperation(true);
            }
        }

        return result;
    }

    private boolean hasOpenOperation() {
        if(operationDepth > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the wrapped operation's status is OK.
     *
     * @param operation
     */
    public boolean execute(final IUndoableOperation operation) {
        IStatus status = execute(AbstractOperationWithResult.wrap(operation));
        return status != null && status.isOK();
    }

    /**
     * Open an operation with a given name.  If there is already
     * an open, (nested) operation, the operation is executed immediately.
     *
     * If the operation executes successfully, and this is the top-level
     * operation, then the operation is tracked as a single step in undo/redo.
     *
     * Triggers are open for the duration of the operation.
     */
    @SuppressWarnings("unchecked")
    public <T> T openOperation(final IOperationWithResult<T> operation) {
        return openOperation(operation.getLabel(), operation);
    }


    /**
     * Open an operation with a given name.  If there is already
     * an open, (nested) operation, the operation is executed immediately.
     *
     * If the operation executes successfully, and this is the top-level
     * operation, then the operation is tracked as a single step in undo/redo.
     *
     * Triggers are open for the duration of the operation.
     */
    @SuppressWarnings("unchecked")
    public <T> T openOperation(final String label, final IOperationWithResult<T> operation) {

        // Cleared here so a cancel from an earlier call cannot suppress the closeOperation that
        // pairs with this open.
        wasCancelled = false;
        T result = null;
        // Each beginTriggers is matched by exactly one endTriggers, either in the cancel branch
        // below or in closeOperation.
        EditRecorder.beginTriggers(model.get());
        try {
            // Read before the increment, so only the outermost call opens a composite on the
            // history.
            boolean wasOpen = hasOpenOperation();
            operationDepth++;
            if(!wasOpen) {
                // was not open, so we open an operation on the history, using the user-supplied operation as a basis.
                history.openOperation(new CompositeOperationWithResult(label, applyUndoContext(operation), history), IOperationHistory.EXECUTE);
            }
            
            // now open, so we nest by adding an operation.
            IStatusWithResult<T> status = (IStatusWithResult<T>)history.execute(applyUndoContext(operation), new NullProgressMonitor(), null);
            // On cancel, everything is undone at once: triggers end, depth drops, and the
            // outermost level discards the composite without adding it to history. The caller's
            // closeOperation then finds wasCancelled and returns.
            if(status.matches(IStatus.CANCEL)) {
                // cancel, so we don't need to commit anything.
                wasCancelled = true;
                EditRecorder.endTriggers(model.get());
                operationDepth--;
                
                if(!wasOpen) {
                    history.closeOperation(false, false, IOperationHistory.EXECUTE);
                }
            }
            
            // On ExecutionException the depth stays raised and the triggers stay open. Every
            // openOperation call must still be followed by closeOperation.
            result = status.getResult();
        } catch (final ExecutionException e) {
            BBTXMLUIPlugin.error("Failed to execute operation.", e);
        }

        return result;
    }


    /**
     * Wrap and open an operation, returning whether its status is OK.
     *
     * @param operation
     * @return
     */
    public boolean openOperation(final IUndoableOperation operation) {
        IStatus status = openOperation(AbstractOperationWithResult.wrap(operation));
        return status != null && status.isOK();
    }


    /**
     * Triggers end right away, but the depth stays raised until the UI thread runs the runnable.
     * Operations executed before then count as nested.
     */
    public void closeOperation(final boolean ok) {
        if(wasCancelled) {
            wasCancelled = false;
            // already closed, so we just reset the cancellation flag.
            return;
        }
        else {
            EditRecorder.endTriggers(model.get());

            // the decrement and the closing of the history are deferred to the UI thread.
            display.asyncExec(new Runnable() {

                public void run() {
                    operationDepth--;
                    if(operationDepth <= 0) {
                        // Clamped so that extra closes cannot push the depth negative.
                        operationDepth = 0;
                        // The second argument adds the composite to the undo history, unlike the
                        // cancel path, which passes false.
                        history.closeOperation(ok, true, IOperationHistory.EXECUTE);
                    }

                }

            });

        }
    }

    /**
     * Used when there is no undo context. It runs operations straight away with no history, model,
     * triggers or undo record.
     */
    private static class NullOperationExecutor extends OperationExecutor {

        NullOperationExecutor() {
            super(null);
        }

        @Override
        public <T> T execute(final IOperationWithResult<T> operation) {
            T result = null;
            try {
                IStatusWithResult<T> status = operation.execute(new NullProgressMonitor(), null);
                result = status.getResult();
                if(status.getSeverity() == IStatus.ERROR) {
                    // Errors are only logged. The result is returned whatever the severity.
                    BBTXMLUIPlugin.log(status);
                }
            } catch (final ExecutionException e) {
                BBTXMLUIPlugin.error("Context-free operation execution failed.", e);
            }

            return result;
        }
        
        /**
         * Executes the operation directly.
         */
        @Override
        public <T> T openOperation(IOperationWithResult<T> operation) {
            return execute(operation);
        }

        @Override
        public <T> T openOperation(String label, IOperationWithResult<T> operation) {
            return execute(operation);
        }
        

        @Override
        public boolean openOperation(final IUndoableOperation operation) {
            // The IUndoableOperation overloads here return false without running the operation.
            return false;
        }

        @Override
        public void closeOperation(final boolean ok) {
            // do nothing
        }

        /**
         * Disabled.
         */
        @Override
        public boolean execute(final IUndoableOperation operation) {
            return false;
        }

    }
}
