/*
 * Gathers every operation executed or added while an operation history has this composite open
 * into one undo step. The children are kept in execution order in a list headed by the primary,
 * and their contexts are merged into the composite's. execute runs only the primary and returns
 * its result. undo walks the children backwards and redo walks them forwards. The composite can
 * undo or redo only when every child can.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A composite opened on an operation history around a primary operation: everything the history
 * executes or adds while it is open (the primary itself, nested operations, recorded model
 * changes) becomes one undo step. It carries the contexts of all its children.
 *
 * @param <T> the type of the primary operation's result
 */
public class CompositeOperationWithResult<T> extends AbstractOperationWithResult<T> implements ICompositeOperation {
    private final IOperationWithResult<T> primary;
    /** In execution order; the primary comes first. */
    private final List<IUndoableOperation> children = new ArrayList<IUndoableOperation>();

    /**
     * @param label the label, or {@code null} for the primary's label
     * @param primary the primary operation, whose contexts must already be set
     * @param history the history the composite is opened on (the caller opens and closes it, so
     *        it is not needed here)
     */
    public CompositeOperationWithResult(String label, IOperationWithResult<T> primary, IOperationHistory history) {
        super(label != null ? label : primary.getLabel());
        this.primary = primary;
        // Adding the primary first fixes it at the head of the list, so undo reverts it last and
        // redo replays it first.
        add(primary);
    }

    /** Adds an operation, unless it is already a child (the history adds the primary again). */
    @Override
    public void add(IUndoableOperation operation) {
        // contains uses equals, so the same instance added twice, as the history does with the
        // primary, stays one child and keeps its first place.
        if (!children.contains(operation)) {
            children.add(operation);
            for (IUndoContext next : operation.getContexts()) {
                if (!hasContext(next)) {
                    addContext(next);
                }
            }
        }
    }

    /** Removes and disposes a child; contexts that no other child has are dropped. */
    @Override
    public void remove(IUndoableOperation operation) {
        if (children.remove(operation)) {
            for (IUndoContext next : operation.getContexts()) {
                // This check runs after the removal, so a context stays only while a remaining
                // child still has it. For example, removing A with contexts X and Y while B has Y
                // drops only X.
                if (!anyChildHas(next)) {
                    removeContext(next);
                }
            }
            operation.dispose();
        }
    }

    private boolean anyChildHas(IUndoContext context) {
        for (IUndoableOperation next : children) {
            if (next.hasContext(context)) {
                return true;
            }
        }
        return false;
    }

    /** Executes the primary operation only (normally the history executes it while this is open). */
    @Override
    public IStatusWithResult<T> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        return primary.execute(monitor, info);
    }

    /** Undoes the children in reverse order, stopping at the first status that is not OK. */
    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // For example, children [primary, A, B] are undone as B, A, primary. If A fails, its
        // status is returned and the primary stays done.
        for (int i = children.size() - 1; i >= 0; i--) {
            IStatus status = children.get(i).undo(monitor, info);
            if (!status.isOK()) {
                return status;
            }
        }
        return Status.OK_STATUS;
    }

    /** Redoes the children in order, stopping at the first status that is not OK. */
    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        for (IUndoableOperation next : children) {
            IStatus status = next.redo(monitor, info);
            if (!status.isOK()) {
                return status;
            }
        }
        return Status.OK_STATUS;
    }

    @Override
    public boolean canUndo() {
        return allChildrenCan(true);
    }

    @Override
    public boolean canRedo() {
        return allChildrenCan(false);
    }

    /**
     * With no children this returns true; the primary keeps the list non-empty unless it is
     * removed.
     */
    private boolean allChildrenCan(boolean undo) {
        for (IUndoableOperation next : children) {
            if (!(undo ? next.canUndo() : next.canRedo())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void dispose() {
        // Disposes every child, the primary included.
        for (IUndoableOperation next : children) {
            next.dispose();
        }
    }
}
