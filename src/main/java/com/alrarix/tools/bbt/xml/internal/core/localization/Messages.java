/*
 * Gives the localization code its one message text. NLS reads it at class load from a bundle whose
 * name is built from this class's own package.
 */
package com.alrarix.tools.bbt.xml.internal.core.localization;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalized messages
 */
public class Messages extends NLS {
    /**
     * This resolves to com.alrarix.tools.bbt.xml.internal.core.localization.messages, so moving
     * the class to another package changes which bundle it reads.
     */
    private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

    private Messages() {
        // not instantiable
    }

    public static String LocalizationManager_invalidLocale;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
