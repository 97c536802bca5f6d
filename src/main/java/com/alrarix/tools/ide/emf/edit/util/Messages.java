package com.alrarix.tools.ide.emf.edit.util;

import org.eclipse.osgi.util.NLS;

/**
 * NLS fills each public static field from the bundle key with the same name.
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$
    public static String EditRecorder_label;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
