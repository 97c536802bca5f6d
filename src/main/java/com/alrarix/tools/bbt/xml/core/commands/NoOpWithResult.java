/*
 * Operation that changes nothing and returns the one status fixed at creation every time it
 * executes; undo and redo are the inherited no-ops. Instances come only from the static returning
 * factory, because the constructor is private.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An operation that changes nothing and returns a given status.
 *
 * @param <T> the type of the result
 */
public class NoOpWithResult<T> extends AbstractOperationWithResult<T> {
    private final IStatusWithResult<T> status;

    private NoOpWithResult(IStatusWithResult<T> status, String label) {
        super(label);
        this.status = status;
    }

    /**
     * @param status the status that execution returns
     * @param label the label of the operation
     * @return an operation that only returns the status
     */
    public static <T> IOperationWithResult<T> returning(IStatusWithResult<T> status, String label) {
        return new NoOpWithResult<T>(status, label);
    }

    @Override
    public IStatusWithResult<T> execute(IProgressMonitor monitor, IAdaptable info) {
        return status;
    }
}
