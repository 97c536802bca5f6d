/*
 * Holds the localized labels and descriptions of the quick fixes, filled by NLS from the bundle
 * named by BUNDLE_NAME when the class loads; each field name must match a key in that bundle.
 */
package com.alrarix.tools.bbt.xml.internal.ui.quickfix;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.xml.internal.ui.quickfix.messages";
	public static String GeneratePackageIDFix_desc;
	public static String GeneratePackageIDFix_label;
	public static String MissingAssetDependencyFix_desc;
	public static String MissingAssetDependencyFix_label;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class serves only as a holder of static strings.
	 */
	private Messages() {
	}
}
