/*
 * Provides the texts of the descriptor utilities as static fields. NLS fills them from same-named
 * bundle keys once the class loads, and the private constructor keeps the class a holder only.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import org.eclipse.osgi.util.NLS;

class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.appdescriptor.util.messages"; //$NON-NLS-1$
	public static String AppDescriptorResource_notDescriptor;
	public static String ProxyOrientKind_auto;
	public static String ProxyOrientKind_default;
	public static String ProxyOrientKind_landscape;
	public static String ProxyOrientKind_portrait;
	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
