/*
 * Base form section for an EMF model editor. It keeps the section's model object and routes edits
 * through an undo-aware operation executor found from that model's edit recorder. It also turns
 * problem-manager entries into form messages. setFormInput stores the model first, then runs the
 * subclass hook on the display thread with an updating flag raised. Problem presentation walks the
 * problem keys, fetches each key's (severity, text) pairs and adds them to the page's message
 * manager, while select builds filters that subclasses can use to choose which keys they show.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemDecorator;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.util.OperationExecutor;
import com.alrarix.tools.ide.emf.edit.util.EditRecorder;
import com.alrarix.tools.utils.elements.Pair;

import java.util.Set;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.progress.IProgressService;

public abstract class BBTSectionPart extends SectionPart {

    private EObject model;

    /**
     * True while a runUIUpdate runnable is executing; subclasses read it through isUpdatingUI.
     */
    private boolean updatingUI;

    private ProblemManager problemManager;

    public BBTSectionPart(Section section) {
        super(section);
    }

    protected final void runUIUpdate(final Runnable update) {
        // Saving the previous value instead of resetting to false lets calls nest: an inner call
        // restores true, so the outer update still counts as updating.
        final boolean wasUpdating = updatingUI;
        updatingUI = true;
        try {
            // syncExec blocks until the runnable has finished on the UI thread, so the flag covers
            // the whole update; the finally block restores it even if the update throws.
            Display.getDefault().syncExec(update);
        }
        finally {
            updatingUI = wasUpdating;
        }
    }

    protected final boolean isUpdatingUI() {
        return updatingUI;
    }

    @Override
    public final boolean setFormInput(final Object input) {
        // Non-EObject input fails the cast, while null is accepted and leaves getOperationExecutor
        // with a null undo context. The model is set before the UI update, so doSetFormInput can
        // already execute operations against it.
        this.model = (EObject) input;
        runUIUpdate(new Runnable() {
            @Override
            public void run() {
                doSetFormInput(input);
            }
        });

        // Reports false for every input.
        return false;
    }

    protected abstract void doSetFormInput(Object input);

    /**
     * The executor is looked up on each call from the current model's edit recorder; with no model
     * or no recorder it is requested for a null context.
     */
    protected OperationExecutor getOperationExecutor() {
        IUndoContext context = null;
        EditRecorder<?> recorder = model == null ? null : EditRecorder.getInstance(model);
        if (recorder != null) {
            context = recorder.getUndoContext();
        }
        return OperationExecutor.getInstance(context);
    }

    protected <T> T execute(IOperationWithResult<T> operation) {
        return getOperationExecutor().execute(operation);
    }

    protected boolean execute(IUndoableOperation operation) {
        return getOperationExecutor().execute(operation);
    }

    protected <T> T openOperation(IOperationWithResult<T> operation) {
        return getOperationExecutor().openOperation(operation);
    }

    protected <T> T openOperation(String label, IOperationWithResult<T> operation) {
        return getOperationExecutor().openOperation(label, operation);
    }

    protected boolean openOperation(IUndoableOperation operation) {
        return getOperationExecutor().openOperation(operation);
    }

    protected void closeOperation(boolean ok) {
        getOperationExecutor().closeOperation(ok);
    }

    /**
     * Relies on the managed form's container being a BBTFormPage; any other container makes the
     * cast fail.
     */
    private final BBTFormPage getPage() {
        return (BBTFormPage) getManagedForm().getContainer();
    }

    protected IProgressService getProgressService() {
        return getPage().getSite().getService(IProgressService.class);
    }

    protected IMessageManager getMessageManager() {
        return getPage().getMessageManager();
    }

    /**
     * OK, INFO and WARNING map to their matching levels, and everything else falls to ERROR, e.g.
     * IStatus.CANCEL becomes IMessageProvider.ERROR.
     */
    protected int toMessageProviderSeverity(int statusSeverity) {
        switch (statusSeverity) {
            case IStatus.OK:
                return IMessageProvider.NONE;
            case IStatus.INFO:
                return IMessageProvider.INFORMATION;
            case IStatus.WARNING:
                return IMessageProvider.WARNING;
            default:
                return IMessageProvider.ERROR;
        }
    }

    public void setProblemManager(ProblemManager problemManager) {
        this.problemManager = problemManager;
    }

    public ProblemManager getProblemManager() {
        return problemManager;
    }

    /**
     * An explicitly set problem manager's decorator wins; the page's decorator is only the
     * fallback.
     */
    protected ProblemDecorator getProblemDecorator() {
        ProblemDecorator result = null;
        if (getProblemManager() != null) {
            result = getProblemManager().getProblemDecorator();
        } else if (getPage() != null) {
            result = getPage().getProblemDecorator();
        }
        return result;
    }

    /**
     * The default filter matches no key, so subclasses override it to pick up problems.
     */
    public Predicate<? super ProblemManager.ProblemKey> getProblemFilter() {
        return Predicates.<ProblemManager.ProblemKey> alwaysFalse();
    }

    /**
     * Matches keys whose object is an instance of the class, subclasses included.
     */
    protected Predicate<? super ProblemManager.ProblemKey> select(final EClass eclass) {
        return new Predicate<ProblemManager.ProblemKey>() {
            @Override
            public boolean apply(ProblemManager.ProblemKey input) {
                return eclass.isInstance(input.getObject());
            }

        };
    }

    protected Predicate<? super ProblemManager.ProblemKey> select(EStructuralFeature feature, EStructuralFeature... more) {
        // The set drops repeated features, and a null feature makes the Guava builder throw.
        final Set<EStructuralFeature> features = ImmutableSet.<EStructuralFeature> builder().add(feature).add(more)
                .build();

        return new Predicate<ProblemManager.ProblemKey>() {
            @Override
            public boolean apply(ProblemManager.ProblemKey input) {
                return features.contains(input.getFeature());
            }

        };
    }

    public void presentProblems(ProblemManager manager, Iterable<? extends ProblemManager.ProblemKey> problems) {
        for (ProblemManager.ProblemKey next : problems) {
            addMessages(manager, next, null);
        }
    }

    /**
     * Unlike toMessageProviderSeverity, an unknown severity maps to NONE here rather than ERROR.
     */
    protected int convert(int markerSeverity) {
        switch (markerSeverity) {
        case IMarker.SEVERITY_INFO:
            return IMessageProvider.INFORMATION;
        case IMarker.SEVERITY_WARNING:
            return IMessageProvider.WARNING;
        case IMarker.SEVERITY_ERROR:
            return IMessageProvider.ERROR;
        default:
            return IMessageProvider.NONE;
        }
    }

    /**
     * The pair's hash code is the message key, so equal (severity, text) pairs share one key. With
     * no control the message goes to the form as a whole; otherwise it is attached to that
     * control.
     */
    protected void addMessage(final ProblemManager.ProblemKey key, Pair<Integer, String> problem, Control control) {
        if (control == null) {
            getMessageManager().addMessage(
                    Integer.valueOf(problem.hashCode()), problem.getSecond(), key,
                    convert(problem.getFirst()));
        } else {
            getMessageManager().addMessage(
                    Integer.valueOf(problem.hashCode()),
                    problem.getSecond(), key, convert(problem.getFirst()), control);
        }
    }

    protected void addMessages(ProblemManager manager, ProblemManager.ProblemKey key,
            Control widget) {
        // presentProblems passes a null widget, so its messages all land at form level.
        for (Pair<Integer, String> problem : manager.getProblems(key)) {
            addMessage(key, problem, widget);
        }
    }
}
