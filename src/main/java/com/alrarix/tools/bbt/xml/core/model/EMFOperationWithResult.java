/*
 * Base for result-returning operations that only touch the EMF model; it adds nothing to its
 * superclass but the label-taking constructor.
 */
package com.alrarix.tools.bbt.xml.core.model;

import com.alrarix.tools.bbt.xml.core.commands.AbstractOperationWithResult;

/**
 * An operation that only changes the EMF model. Its own undo and redo do nothing: the model
 * changes are recorded while it executes and undone or redone as part of the same undo step.
 *
 * @param <T> the type of the result
 */
public abstract class EMFOperationWithResult<T> extends AbstractOperationWithResult<T> {

    public EMFOperationWithResult(String label) {
        super(label);
    }
}
