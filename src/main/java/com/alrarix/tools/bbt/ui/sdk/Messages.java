/*
 * Exposes the SDK provider's dialog titles and messages as static strings. NLS reads them once at
 * class load from the bundle named below, pairing each field with the identically named key.
 */
package com.alrarix.tools.bbt.ui.sdk;

import org.eclipse.osgi.util.NLS;

/** The translated strings of this package. */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.ui.sdk.messages"; //$NON-NLS-1$
    public static String AbstractSDKUIProvider_sdkTitle;
    public static String AbstractSDKUIProvider_sdkMessage;
    public static String AbstractSDKUIProvider_notSDK;
    public static String AbstractSDKUIProvider_tokensTitle;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
