/*
 * Holds the validation package's localized strings; the static block fills each public static
 * String field from the bundle entry of the same name.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.messages";
	public static String ProblemDecorator_tooltipCount;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
