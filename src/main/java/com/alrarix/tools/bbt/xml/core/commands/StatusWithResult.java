/*
 * Status that also carries a typed result fixed at construction. The factories build OK and cancel
 * statuses with an empty message, code 0 and no exception. The package-only of copies severity,
 * code, message and exception from another status, which the operation wrapper uses.
 */
package com.alrarix.tools.bbt.xml.core.commands;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An immutable status with a result.
 *
 * @param <T> the type of the result
 */
public class StatusWithResult<T> extends Status implements IStatusWithResult<T> {

    /** OK, with no result. */
    public static final IStatusWithResult<Void> OK = ok(null);

    /** OK, with the result {@code true}. */
    public static final IStatusWithResult<Boolean> TRUE = ok(Boolean.TRUE);

    /** OK, with the result {@code false}. */
    public static final IStatusWithResult<Boolean> FALSE = ok(Boolean.FALSE);

    /**
     * Never reassigned; it is null for cancel statuses and for the OK constant.
     */
    private final T result;

    private StatusWithResult(int severity, int code, String message, Throwable exception, T result) {
        // Passing this class as the caller lets Status take the plug-in id from the bundle of this
        // class.
        super(severity, StatusWithResult.class, code, message, exception);
        this.result = result;
    }

    @Override
    public T getResult() {
        return result;
    }

    /** An OK status with the given result. */
    public static <T> IStatusWithResult<T> ok(T result) {
        return new StatusWithResult<T>(IStatus.OK, 0, "", null, result); //$NON-NLS-1$
    }

    /** A cancel status (severity {@link IStatus#CANCEL}) with no result. */
    public static <T> IStatusWithResult<T> cancel() {
        return new StatusWithResult<T>(IStatus.CANCEL, 0, "", null, null); //$NON-NLS-1$
    }

    /** A status like the given one (severity, code, message, exception) with the given result. */
    static <T> IStatusWithResult<T> of(IStatus status, T result) {
        return new StatusWithResult<T>(status.getSeverity(), status.getCode(), status.getMessage(),
                status.getException(), result);
    }
}
