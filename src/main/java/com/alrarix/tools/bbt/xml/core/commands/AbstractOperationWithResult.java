/*
 * Base for undoable operations whose execute returns an IStatusWithResult. Its undo and redo do
 * nothing, because recorded model changes are reverted in the same undo step. The static wrap
 * adapts any plain IUndoableOperation: its Wrapper runs the operation and hands back the
 * operation's status as both status and result. It forwards undo, redo, their checks and dispose
 * to the wrapped operation.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;

/**
 * Base class of operations with a result.
 *
 * @param <T> the type of the result
 */
public abstract class AbstractOperationWithResult<T> extends AbstractOperation implements IOperationWithResult<T> {

    /**
     * @param label the label of the operation (not {@code null})
     */
    public AbstractOperationWithResult(String label) {
        super(label);
    }

    /**
     * Redeclared abstract to narrow the return type, so every subclass must return an
     * IStatusWithResult, which is what callers cast the history's status to.
     */
    @Override
    public abstract IStatusWithResult<T> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

    /**
     * Does nothing: the model changes made while executing are recorded, and undone, in the same
     * undo step. Operations with other effects override it.
     */
    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return Status.OK_STATUS;
    }

    /** Does nothing, like {@link #undo}. */
    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return Status.OK_STATUS;
    }

    /**
     * Wraps a plain operation. The wrapper's result is the status of the wrapped operation, which
     * is also reported when that operation cannot execute or is cancelled; the wrapper itself can
     * always execute.
     *
     * @param operation the operation to wrap
     * @return the wrapper
     */
    public static IOperationWithResult<IStatus> wrap(IUndoableOperation operation) {
        return new Wrapper(operation);
    }

    private static final class Wrapper extends AbstractOperationWithResult<IStatus> {
        private final IUndoableOperation operation;

        Wrapper(IUndoableOperation operation) {
            super(operation.getLabel());
            this.operation = operation;
        }

        @Override
        public IStatusWithResult<IStatus> execute(IProgressMonitor monitor, IAdaptable info)
                throws ExecutionException {
            IStatus status;
            // The wrapper inherits canExecute from AbstractOperation, which returns true, so the
            // wrapped operation's own check happens here. A refused operation yields the history's
            // invalid status instead of running.
            if (!operation.canExecute()) {
                status = IOperationHistory.OPERATION_INVALID_STATUS;
            } else {
                try {
                    status = operation.execute(monitor, info);
                } catch (OperationCanceledException e) {
                    status = Status.CANCEL_STATUS;
                }
            }
            // The status is copied with itself as the result, so a caller sees, for example, a
            // cancel severity both on the returned status and from getResult().
            return StatusWithResult.of(status, status);
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            return operation.undo(monitor, info);
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            return operation.redo(monitor, info);
        }

        @Override
        public boolean canUndo() {
            return operation.canUndo();
        }

        @Override
        public boolean canRedo() {
            return operation.canRedo();
        }

        @Override
        public void dispose() {
            operation.dispose();
        }
    }
}
