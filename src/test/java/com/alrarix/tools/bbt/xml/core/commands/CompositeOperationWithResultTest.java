/*
 * Checks CompositeOperationWithResult and AbstractOperationWithResult.wrap against a real
 * DefaultOperationHistory. The first test follows the order the executor uses (open a composite,
 * execute the wrapped primary, add a recorded step, close), then undoes and redoes it as one step.
 * The second checks that a refused or cancelled wrapped operation still yields an
 * IStatusWithResult. Step writes every do, undo and redo into a shared log, so the log shows the
 * order of calls.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

class CompositeOperationWithResultTest {

    /** Logs what it does; execution may be refused or cancelled. */
    private static class Step extends AbstractOperation {
        /**
         * Shared by all steps of one test, so its order is the order across operations.
         */
        private final List<String> log;
        /**
         * What canExecute returns; when it is false the history refuses to run the step.
         */
        private final boolean executable;

        Step(String label, List<String> log, boolean executable) {
            super(label);
            this.log = log;
            this.executable = executable;
        }

        @Override
        public boolean canExecute() {
            return executable;
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
            // The label "cancelled" is the only way to make a step throw instead of logging.
            if (getLabel().equals("cancelled")) {
                throw new OperationCanceledException();
            }
            log.add("do " + getLabel());
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
            log.add("undo " + getLabel());
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
            log.add("redo " + getLabel());
            return Status.OK_STATUS;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void executorFlowGivesOneUndoStepWithTheContextAndThePrimaryOnce() throws Exception {
        IOperationHistory history = new DefaultOperationHistory();
        IUndoContext context = new UndoContext();
        List<String> log = new ArrayList<>();
        // The wrapper runs the Step and carries its status as the result.
        IOperationWithResult<IStatus> primary = AbstractOperationWithResult.wrap(new Step("primary", log, true));
        // The context goes only on the primary, yet the whole composite is found under it
        // afterwards.
        primary.addContext(context);

        // as OperationExecutor does: open, execute the primary, record a change, close
        history.openOperation(new CompositeOperationWithResult<>(null, primary, history), IOperationHistory.EXECUTE);
        // Executing while a composite is open adds the primary to that composite instead of making
        // its own undo entry.
        IStatusWithResult<IStatus> status = (IStatusWithResult<IStatus>) history.execute(primary, null, null);
        // Added while the composite is still open, so it becomes a child and not a second undo
        // entry.
        history.add(new Step("recorded", log, true));
        history.closeOperation(true, true, IOperationHistory.EXECUTE);

        assertTrue(status.getResult().isOK());
        IUndoableOperation[] undoable = history.getUndoHistory(context);
        // One entry under the context, labelled after the primary, shows that the composite took
        // the primary's label and context.
        assertEquals(1, undoable.length);
        assertEquals("primary", undoable[0].getLabel());
        history.undo(context, null, null);
        history.redo(context, null, null);
        // Only one "do primary" is logged, so closing the composite does not run the primary
        // again, and the recorded step was added without being executed; undo goes from the last
        // child to the first, and redo goes from first to last.
        assertEquals(List.of("do primary", "undo recorded", "undo primary", "redo primary", "redo recorded"), log);
    }

    @Test
    @SuppressWarnings("unchecked")
    void wrapReportsRefusalAndCancellationAsStatusesWithResult() throws Exception {
        IOperationHistory history = new DefaultOperationHistory();
        List<String> log = new ArrayList<>();

        // canExecute is false, so the step never runs; the returned status is still an
        // IStatusWithResult whose status and result are both not OK.
        IStatusWithResult<IStatus> refused = (IStatusWithResult<IStatus>) history.execute(
                AbstractOperationWithResult.wrap(new Step("refused", log, false)), null, null);
        // The OperationCanceledException comes back as a CANCEL status with a result that is not
        // OK.
        IStatusWithResult<IStatus> cancelled = (IStatusWithResult<IStatus>) history.execute(
                AbstractOperationWithResult.wrap(new Step("cancelled", log, true)), null, null);

        assertFalse(refused.isOK());
        assertFalse(refused.getResult().isOK());
        assertTrue(cancelled.matches(IStatus.CANCEL));
        assertFalse(cancelled.getResult().isOK());
        // Neither step reached its log line: one was refused, the other threw before logging.
        assertTrue(log.isEmpty());
    }
}
