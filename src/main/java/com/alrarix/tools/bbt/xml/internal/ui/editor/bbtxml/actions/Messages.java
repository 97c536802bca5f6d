/*
 * Holds the action labels as static strings that NLS fills from the messages bundle in this
 * package when the class loads. Each field name must match a key in that bundle.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.actions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$
    public static String CopyAction_label;
    public static String CutAction_label;
    public static String PasteAction_label;
    public static String DeleteAction_label;
    public static String SelectAllAction_label;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
