package com.alrarix.tools.bbt.xml.core.validation;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalized messages
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

    private Messages() {
        // not instantiable
    }

    /** {0}: the path of the file. */
    public static String ValidationUtil_job;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
