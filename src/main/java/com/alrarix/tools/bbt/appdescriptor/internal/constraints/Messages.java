/*
 * Supplies the texts of the constraint checks as static fields of a package-private holder. NLS
 * assigns each field from the bundle key with the same name when the class is first loaded.
 */
package com.alrarix.tools.bbt.appdescriptor.internal.constraints;

import org.eclipse.osgi.util.NLS;

class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.appdescriptor.internal.constraints.messages"; //$NON-NLS-1$
	/**
	 * The field names double as lookup keys. Renaming a field without renaming its key in the
	 * properties file leaves the field holding NLS's missing-message text.
	 */
	public static String SimpleConstraints_buildIDFile;
	public static String SimpleConstraints_dependencies;
	public static String SimpleConstraints_packageID;
	public static String SimpleConstraints_permission;
	public static String SimpleConstraints_platformVersionNewer;
	public static String SimpleConstraints_platformVersionSyntax;
	public static String SimpleConstraints_platformVersionUnknown;
	public static String SimpleConstraints_sourcePath;
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
