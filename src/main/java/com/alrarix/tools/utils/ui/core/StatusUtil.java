/*
 * Maps Eclipse IStatus severities onto the JFace IMessageProvider message types used by dialogs
 * and forms.
 */
package com.alrarix.tools.utils.ui.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;

/**
 * Conversions of status severities.
 */
public final class StatusUtil {

    private StatusUtil() {
    }

    /**
     * The IMessageProvider type for an IStatus severity; ERROR for CANCEL or any other value.
     */
    public static int toMessageProviderSeverity(int statusSeverity) {
        // The severities are bit flags, so a combined value such as WARNING | INFO matches no case
        // and becomes ERROR.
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
}
