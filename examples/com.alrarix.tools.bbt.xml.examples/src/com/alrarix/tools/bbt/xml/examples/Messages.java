/*
 * Holds the examples plugin's display texts as public static fields. NLS fills each field once,
 * when the class first loads, from the bundle key spelled exactly like the field.
 */
package com.alrarix.tools.bbt.xml.examples;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.xml.examples.messages"; //$NON-NLS-1$
	public static String OpenAssetsDialogHandler_title;
	public static String PermissionsDialog_title;
	public static String PermissionsDialog_action;
	public static String PermissionsDialog_actionRun;
	public static String ReadSavedCopyHandler_title;
	public static String ReadSavedCopyHandler_message;
	static {
		// This runs on first access to any field. A key missing from the bundle leaves its field
		// with NLS's missing-message text rather than null.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
