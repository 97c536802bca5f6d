/*
 * Exposes localized dialog strings as public static fields, which Eclipse NLS fills from the
 * messages properties bundle once, when the class loads.
 */
package com.alrarix.tools.bbt.xml.ui.dialogs;

import org.eclipse.osgi.util.NLS;

/**
 * App XML Editor Dialog messages wrapper.
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.xml.ui.dialogs.messages"; //$NON-NLS-1$
    /**
     * NLS matches each field by name to a bundle key of the same text.
     */
    public static String AssetsBlock_configsLabel;
    public static String AssetsDialog_message;
    public static String AssetsDialog_saveErrDlgMessage;
    public static String AssetsDialog_saveErrDlgTitle;
    public static String AssetsDialog_title;
    public static String BBTBlockModel_unsavedEditor;
    public static String BBTBlockModel_noXML;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor blocks instantiation; only the static fields are used.
     */
    private Messages() {
        // do not instantiate
    }
}
