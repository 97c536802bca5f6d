/*
 * Collects the texts of several helper classes, each field prefixed with the class that uses it.
 * NLS fills every field from the bundle key with the same name on the first access to the class.
 * Some texts carry numbered placeholders that must be formatted before display.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import org.eclipse.osgi.util.NLS;

/**
 * Internationalized messages
 */
public class Messages extends NLS {
    /**
     * Derived from the package, this gives com.alrarix.tools.bbt.xml.ui.sdk.messages. NLS then
     * also tries locale-suffixed variants of that base name.
     */
    private static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages"; //$NON-NLS-1$

    private Messages() {
        // not instantiable
    }

    /**
     * Each name must match a bundle key exactly, or the field gets NLS's missing-message text.
     */
    public static String AbstractAssetsHelper_opAdd;
    public static String AbstractAssetsHelper_opAddMulti;
    public static String AbstractAssetsHelper_opEdit;
    public static String AbstractAssetsHelper_opReconcile;
    public static String AbstractAssetsHelper_opRemove;
    public static String AbstractAssetsHelper_opRemoveMany;
    public static String AbstractAssetsHelper_opSrcPath;
    public static String AbstractAssetsHelper_opTrgPath;
    public static String AbstractAssetsHelper_opType;
    public static String AbstractBlackBerryTabletXMLHelper_configSDK;
    public static String AbstractBlackBerryTabletXMLHelper_noActionMsg;
    public static String AbstractBlackBerryTabletXMLHelper_noActionTitle;
    /** {0}: the name of the original. */
    public static String BasicConfigurationsHelper_copyConfigName;
    /** {0}: the name of the original; {1}: a counter from 2. */
    public static String BasicConfigurationsHelper_copyConfigNameExtra;
    /** {0}: a counter from 1. */
    public static String BasicConfigurationsHelper_newConfigName;
    public static String BasicConfigurationsHelper_opDelCfg;
    public static String BasicConfigurationsHelper_opDupCfg;
    public static String BasicConfigurationsHelper_opEditCfg;
    public static String BasicConfigurationsHelper_opNewCfg;
    public static String BasicConfigurationsHelper_opReconcileCfgs;
    public static String BasicConfigurationsHelper_opRenameCfg;

    static {
        // This fills all fields in one pass, using the default locale as it stands at first use.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
