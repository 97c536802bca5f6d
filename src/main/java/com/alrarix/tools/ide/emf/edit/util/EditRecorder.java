/*
 * Turns EMF model changes into undoable operations. A ChangeRecorder on the root's tree collects
 * changes, and each commit ends that recording, wraps the ChangeDescription in an Edit added to
 * the history under the undo context, and starts a new recording. Outside trigger brackets, the
 * first change posts one commit to the executor, so a burst of changes becomes one Edit; inside
 * brackets, the commit waits for the outermost end. A Marker adapter on the root lets static code
 * find the recorder, and a weakly held history listener suspends recording around undo and redo so
 * that applying an Edit is not recorded again. Nothing is recorded before attach.
 */
package com.alrarix.tools.ide.emf.edit.util;

import com.alrarix.tools.utils.collect.Block;
import com.google.common.base.Function;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Records the changes of a model's containment tree as undoable operations of an operation history,
 * under an undo context, so that the history's undo and redo revert and reapply them. Changes made
 * in one go (until the executor runs the posted commit) form one operation. Inside brackets of
 * {@link #beginTriggers(Object)} and {@link #endTriggers(Object)} nothing is posted: the pending
 * changes form one operation when the outermost bracket ends (added to the operation the history
 * has open, if any). Nothing is recorded while the history undoes or redoes.
 *
 * @param <S> the type of the selection token kept with each operation
 */
public class EditRecorder<S> {

    /** The recorders (or null) of the open trigger brackets of each thread, innermost last. */
    private static final ThreadLocal<List<EditRecorder<?>>> TRIGGERS = ThreadLocal.withInitial(ArrayList::new);

    private final IOperationHistory history;
    private final IUndoContext undoContext;
    private final Executor executor;
    /**
     * The adapter placed on the current root; attach removes it from the old root.
     */
    private final Marker marker = new Marker();

    /**
     * Null until attach; after that, the root of the tree being recorded.
     */
    private Notifier root;
    /**
     * Set together with the root in attach. preserve is used when a commit builds an Edit, and
     * restore when an Edit is undone or redone.
     */
    private Function<? super ChangeDescription, ? extends S> preserve;
    private Block<? super S> restore;

    /** Records the pending changes; null while detached or suspended. */
    private Recorder recorder;
    /**
     * Nesting count of suspend calls; recording restarts only when it returns to zero.
     */
    private int suspended;
    /**
     * Counts this recorder's open entries in the threads' bracket lists; while above zero, changes
     * post no commit.
     */
    private int triggerDepth;
    /**
     * Ensures that only one commit is posted at a time; cleared when the posted commit runs.
     */
    private boolean commitPosted;

    /**
     * @param executor runs the commit of changes made outside triggers, once they are all made
     */
    public EditRecorder(IOperationHistory history, IUndoContext undoContext, Executor executor) {
        this.history = history;
        this.undoContext = undoContext;
        this.executor = executor;
        // The listener holds this recorder weakly, so the history does not keep it alive.
        history.addOperationHistoryListener(new HistoryListener(this));
    }

    /**
     * The recorder attached to the root of modelObject's containment tree, or null.
     */
    public static EditRecorder<?> getInstance(Notifier modelObject) {
        // For an EObject, the containment root carries the marker, so any object of an attached
        // tree finds the recorder. Any other Notifier, such as a Resource, is looked up directly.
        Notifier root = modelObject instanceof EObject ? EcoreUtil.getRootContainer((EObject) modelObject) : modelObject;
        Adapter result = root == null ? null : EcoreUtil.getExistingAdapter(root, EditRecorder.class);
        return result == null ? null : ((EditRecorder<?>.Marker) result).owner();
    }

    /**
     * Records root's tree from now on instead of the previous root's; the history of the undo
     * context is dropped. Each operation keeps the token preserve makes of its changes, and passes
     * it to restore after its undo or redo.
     */
    public void attach(Notifier root, Function<? super ChangeDescription, ? extends S> preserve, Block<? super S> restore) {
        // One root is recorded at a time; the old root loses its marker, so getInstance no longer
        // finds this recorder from it.
        if (this.root != null) {
            this.root.eAdapters().remove(marker);
        }
        this.root = root;
        this.preserve = preserve;
        this.restore = restore;
        root.eAdapters().add(marker);
        // forget also discards the recording of the old root and, through restart, begins one on
        // the new root.
        forget();
    }

    public IUndoContext getUndoContext() {
        return undoContext;
    }

    /**
     * Drops the pending changes and the undo and redo history of the undo context.
     */
    private void forget() {
        restart();
        // Disposes both the undo and the redo operations of this context.
        history.dispose(undoContext, true, true, false);
    }

    /**
     * Adds the pending changes to the history now. The flag is not used.
     */
    public void flush(boolean flag) {
        commit();
    }

    /**
     * Opens a trigger bracket on the recorder of context (a Notification's notifier or a model
     * object; none for null or a model without recorder). Pair it with {@link #endTriggers(Object)}.
     */
    public static void beginTriggers(Object context) {
        // A Notification stands for its notifier, so listeners can pass the notification they are
        // handling.
        Object notifier = context instanceof Notification ? ((Notification) context).getNotifier() : context;
        EditRecorder<?> recorder = notifier instanceof Notifier ? getInstance((Notifier) notifier) : null;
        // Null is pushed too, so every begin has an entry for endTriggers to pop, even when no
        // recorder was found.
        TRIGGERS.get().add(recorder);
        if (recorder != null) {
            recorder.triggerDepth++;
        }
    }

    /**
     * Closes this thread's innermost trigger bracket, whatever context is given, and commits the
     * changes when it was the outermost one.
     */
    public static void endTriggers(Object context) {
        List<EditRecorder<?>> open = TRIGGERS.get();
        // An end without a matching begin on this thread does nothing.
        if (!open.isEmpty()) {
            EditRecorder<?> recorder = open.remove(open.size() - 1);
            // Example: two begins on the same recorder give depth 2. The first end drops it to 1
            // and commits nothing; the second reaches 0 and commits all changes as one Edit.
            if (recorder != null && --recorder.triggerDepth == 0) {
                // Commits at once instead of posting, so the Edit is in the history before
                // endTriggers returns.
                recorder.commit();
            }
        }
    }

    private void changed() {
        // Only the first change of a burst posts; later ones find commitPosted set.
        if (triggerDepth == 0 && !commitPosted) {
            commitPosted = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Cleared before committing, so the next change posts again.
                    commitPosted = false;
                    // If a bracket was opened after the commit was posted, the commit is left to
                    // that bracket's end.
                    if (triggerDepth == 0) {
                        commit();
                    }
                }
            });
        }
    }

    private void commit() {
        // Nothing is committed while detached or suspended.
        if (recorder != null) {
            // The ChangeDescription from endRecording describes how to return to the state before
            // the changes, which is what applyAndReverse in Edit.undo applies.
            ChangeDescription changes = recorder.endRecording();
            restart();
            // Example: a change outside a bracket posts a commit, then a bracket commits
            // everything at its end; the posted commit later finds an empty description and adds
            // nothing.
            if (!changes.getObjectChanges().isEmpty() || !changes.getResourceChanges().isEmpty()) {
                // preserve sees the changes before any undo, and its token comes back through
                // restore after each undo or redo.
                Edit edit = new Edit(changes, preserve.apply(changes));
                edit.addContext(undoContext);
                history.add(edit);
            }
        }
    }

    /**
     * Drops the pending changes and records anew, unless detached or suspended.
     */
    private void restart() {
        if (recorder != null) {
            // Disposing the old recorder detaches it from the tree, so no change is recorded by
            // two recorders.
            recorder.dispose();
            recorder = null;
        }
        // While suspended, recorder stays null, so changes made by undo or redo are not recorded
        // and commit does nothing.
        if (root != null && suspended == 0) {
            recorder = new Recorder();
            recorder.beginRecording(Collections.singleton(root));
        }
    }

    private void suspend() {
        // Example of a history undo: ABOUT_TO_UNDO suspends to 1, Edit.undo raises the count to 2
        // and lowers it back to 1, and UNDONE reaches 0 and restarts recording.
        if (suspended++ == 0) {
            restart();
        }
    }

    private void resume() {
        // The count is checked first, so a resume without a matching suspend, such as
        // OPERATION_NOT_OK for an operation that was never undone, leaves it at zero.
        if (suspended > 0 && --suspended == 0) {
            restart();
        }
    }

    /**
     * Marks the root; found by {@link #getInstance(Notifier)}.
     */
    private final class Marker extends AdapterImpl {
        EditRecorder<?> owner() {
            return EditRecorder.this;
        }

        @Override
        public boolean isAdapterForType(Object type) {
            // Compared by identity with the class object, which getInstance passes to
            // getExistingAdapter as the type.
            return type == EditRecorder.class;
        }
    }

    /**
     * A change recorder that sees each notification before the other adapters, so that triggered
     * changes follow the change that caused them, and that posts the commit.
     */
    private final class Recorder extends ChangeRecorder {
        @Override
        protected void addAdapter(Notifier notifier) {
            // The change description itself is never adapted, and no notifier gets this recorder
            // twice.
            if (notifier != getChangeDescription() && !notifier.eAdapters().contains(this)) {
                notifier.eAdapters().add(0, this);
            }
        }

        @Override
        public void notifyChanged(Notification notification) {
            super.notifyChanged(notification);
            // Touch notifications change nothing, and notifications after endRecording belong to
            // no recording, so neither posts a commit.
            if (isRecording() && !notification.isTouch()) {
                changed();
            }
        }
    }

    /**
     * Recorded changes; undo and redo each apply and reverse them.
     */
    private final class Edit extends AbstractOperation {
        private final ChangeDescription changes;
        private final S token;

        Edit(ChangeDescription changes, S token) {
            super(Messages.EditRecorder_label);
            this.changes = changes;
            this.token = token;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
            // The changes are already applied when the Edit is added to the history, so executing
            // does nothing.
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
            suspend();
            try {
                // applyAndReverse restores the other state and turns the description into its
                // inverse, so the same object serves the next redo.
                changes.applyAndReverse();
            } finally {
                resume();
            }
            // Called after the model is restored, so the token's consumer sees the model as it now
            // is.
            restore.apply(token);
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
            // The last undo reversed the description, so applying it again redoes the changes.
            return undo(monitor, info);
        }
    }

    /**
     * Suspends recording while the history undoes or redoes. It holds the recorder weakly and
     * leaves the history once the recorder is gone.
     */
    private static final class HistoryListener implements IOperationHistoryListener {
        private final Reference<EditRecorder<?>> recorder;

        HistoryListener(EditRecorder<?> recorder) {
            // Weak, so that a recorder with no other references can be collected even though the
            // history keeps this listener.
            this.recorder = new WeakReference<EditRecorder<?>>(recorder);
        }

        @Override
        public void historyNotification(OperationHistoryEvent event) {
            EditRecorder<?> owner = recorder.get();
            if (owner == null) {
                // The listener removes itself on the first history event after its recorder has
                // been collected.
                event.getHistory().removeOperationHistoryListener(this);
                return;
            }
            switch (event.getEventType()) {
                case OperationHistoryEvent.ABOUT_TO_UNDO:
                case OperationHistoryEvent.ABOUT_TO_REDO:
                    owner.suspend();
                    break;
                case OperationHistoryEvent.UNDONE:
                case OperationHistoryEvent.REDONE:
                // A failed undo or redo still ends the suspension begun by ABOUT_TO_UNDO or
                // ABOUT_TO_REDO.
                case OperationHistoryEvent.OPERATION_NOT_OK:
                    owner.resume();
                    break;
                default:
                    break;
            }
        }
    }
}
