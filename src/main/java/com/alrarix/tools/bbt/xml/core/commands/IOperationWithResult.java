/*
 * Contract for operations whose execute yields a typed result inside the status it returns. A
 * caller running them through an operation history can read the result from the status it gets
 * back.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An undoable operation whose execution yields a result.
 * <p>
 * {@link #execute} never returns a plain status: the operation history hands the status back
 * unchanged, and callers cast it to {@link IStatusWithResult}. So refusal and cancellation are
 * reported through the returned status (e.g. {@link StatusWithResult#cancel()}), not through
 * {@code canExecute()} or an {@code OperationCanceledException}.
 * </p>
 *
 * @param <T> the type of the result
 */
public interface IOperationWithResult<T> extends IUndoableOperation {

    /**
     * The narrowed return type is also where refusal is reported.
     */
    @Override
    IStatusWithResult<T> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;
}
