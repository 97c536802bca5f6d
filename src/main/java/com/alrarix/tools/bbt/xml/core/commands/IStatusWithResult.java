package com.alrarix.tools.bbt.xml.core.commands;

import org.eclipse.core.runtime.IStatus;

/**
 * A status that also carries the result of the operation that returned it.
 *
 * @param <T> the type of the result
 */
public interface IStatusWithResult<T> extends IStatus {

    /** The result of the operation; may be {@code null}, e.g. when it was cancelled. */
    T getResult();
}
