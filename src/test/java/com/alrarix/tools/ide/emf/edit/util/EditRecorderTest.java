/*
 * Builds a small dynamic Ecore model, a Node class with a string name and a containment list of
 * child nodes. It places a root node in a resource and attaches an EditRecorder to it. The tests
 * then check how model changes turn into undoable operations in an IOperationHistory under one
 * undo context. Work the recorder defers is queued in a list and run by hand through runPosted, so
 * each test decides exactly when that work happens. They cover nested trigger brackets and changes
 * made while the history itself undoes.
 */
package com.alrarix.tools.ide.emf.edit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;

class EditRecorderTest {

    private final EClass node = EcoreFactory.eINSTANCE.createEClass();
    private final EAttribute name = EcoreFactory.eINSTANCE.createEAttribute();
    private final EReference children = EcoreFactory.eINSTANCE.createEReference();
    private final IOperationHistory history = new DefaultOperationHistory();
    private final IUndoContext context = new ObjectUndoContext(this);
    private final List<Runnable> posted = new ArrayList<>();
    /**
     * posted::add serves as the recorder's executor, so deferred work waits in the list instead of
     * running at once.
     */
    private final EditRecorder<String> recorder = new EditRecorder<>(history, context, posted::add);
    private final EObject root;

    EditRecorderTest() {
        node.setName("Node");
        name.setName("name");
        name.setEType(EcorePackage.Literals.ESTRING);
        children.setName("children");
        children.setEType(node);
        children.setContainment(true);
        // An upper bound of -1 makes children unbounded and many-valued. Containment means that
        // removing a child detaches it from the root's tree.
        children.setUpperBound(-1);
        node.getEStructuralFeatures().add(name);
        node.getEStructuralFeatures().add(children);
        EPackage pkg = EcoreFactory.eINSTANCE.createEPackage();
        pkg.setName("test");
        pkg.setNsURI("test");
        pkg.getEClassifiers().add(node);
        root = create("root");
        new ResourceImpl().getContents().add(root);
        // The recorder maps any recorded changes to a fixed token and ignores tokens given back;
        // these tests only count and undo history entries.
        recorder.attach(root, changes -> "token", token -> { });
    }

    private EObject create(String value) {
        EObject result = EcoreUtil.create(node);
        result.eSet(name, value);
        return result;
    }

    @SuppressWarnings("unchecked")
    private EList<EObject> children(EObject parent) {
        return (EList<EObject>) parent.eGet(children);
    }

    private void runPosted() {
        // The list is copied and cleared before the tasks run, so tasks posted during the run wait
        // for a later call instead of changing the list being iterated.
        List<Runnable> tasks = new ArrayList<>(posted);
        posted.clear();
        tasks.forEach(Runnable::run);
    }

    @Test
    void triggersCommitAtTheOutermostEndEvenIfTheNotifierLeftTheTree() throws ExecutionException {
        EObject child = create("child");
        children(root).add(child);
        // Settling the deferred work here turns the child addition into its own history entry
        // before the bracket begins. The bracket adds the second of the two entries expected
        // below.
        runPosted();

        // The brackets nest: outer on child, inner on null. Closing the inner one must not commit,
        // so the removal and the rename both fall inside the outer bracket.
        EditRecorder.beginTriggers(child);
        EditRecorder.beginTriggers(null);
        EcoreUtil.remove(child);
        EditRecorder.endTriggers(null);
        root.eSet(name, "changed");
        // The outer bracket is closed with child even though child has left the root's tree. It
        // must still commit at this outermost end.
        EditRecorder.endTriggers(child);
        assertEquals(2, history.getUndoHistory(context).length);
        // The commit happened synchronously, so running queued tasks adds no further entry.
        runPosted();
        assertEquals(2, history.getUndoHistory(context).length);

        // One undo restores both the removed child and the old name, which shows the bracket
        // recorded them as a single operation.
        history.undo(context, null, null);
        assertEquals(List.of(child), children(root));
        assertEquals("root", root.eGet(name));
    }

    @Test
    void changesMadeWhileTheHistoryUndoesAreNotRecorded() throws ExecutionException {
        // An operation whose undo changes the model, standing for a change made by the history
        // itself.
        AbstractOperation other = new AbstractOperation("other") {
            @Override
            public IStatus execute(IProgressMonitor monitor, IAdaptable info) {
                return Status.OK_STATUS;
            }

            @Override
            public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
                root.eSet(name, "undone");
                return Status.OK_STATUS;
            }

            @Override
            public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
                return Status.OK_STATUS;
            }
        };
        other.addContext(context);
        history.add(other);
        history.undo(context, null, null);
        assertEquals("undone", root.eGet(name));
        // Nothing was queued, so the recorder ignored the change made during undo.
        assertEquals(List.of(), posted);
        recorder.flush(false);
        // Adding an operation to DefaultOperationHistory flushes the context's redo stack. A
        // single redo entry left means the flush added no operation.
        assertEquals(1, history.getRedoHistory(context).length);
    }
}
