/*
 * Declares the localized strings for this package's UI. NLS fills each public static String field,
 * at class initialization, from the messages bundle entry whose key matches the field name.
 */
package com.alrarix.tools.bbt.xml.internal.ui.util;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalized messages
 */
// false positive
@SuppressWarnings( "PMD.AtLeastOneConstructor" )
public class Messages extends NLS {
    /**
     * The bundle path is this package's name plus ".messages", so the properties file must sit in
     * the same package.
     */
    private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

    private Messages() {
        // not instantiable
    }

    public static String FormFactory_deselAll;

    public static String FormFactory_selAll;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    public static String SWTImageValidator_isDir;

    public static String SWTImageValidator_notExist;
}
