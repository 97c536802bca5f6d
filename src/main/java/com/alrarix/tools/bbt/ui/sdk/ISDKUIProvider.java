package com.alrarix.tools.bbt.ui.sdk;

import org.eclipse.swt.widgets.Shell;

/**
 * The user interface of an SDK: its configuration and the signing configuration.
 */
public interface ISDKUIProvider {
    /**
     * Lets the user configure the SDK.
     *
     * @param blockOnOpen whether to return only once the UI is closed
     */
    void openSDKConfigurationUI(Shell shell, boolean blockOnOpen);

    /** Lets the user configure signing (the debug tokens); returns once the UI is closed. */
    void openSigningConfigurationUI(Shell shell);
}
