/*
 * When the class loads, NLS assigns each of the four labels below from the bundle key of the same
 * name. The private constructor prevents instances, since every member is static.
 */
package com.alrarix.tools.bbt.core.packaging;

import org.eclipse.osgi.util.NLS;

/** The translated strings of this package. */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.core.packaging.messages"; //$NON-NLS-1$
    public static String BBTAssetType_entryPoint;
    public static String BBTAssetType_executable;
    public static String BBTAssetType_sharedLibrary;
    public static String BBTAssetType_other;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
