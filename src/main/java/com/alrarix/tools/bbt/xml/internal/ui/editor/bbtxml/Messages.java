package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the editor package, filled from messages.properties by field name.
 */
public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.messages"; //$NON-NLS-1$
	public static String BBTXMLDocumentProvider_saveDlgMsg;
	public static String BBTXMLDocumentProvider_saveDlgTitle;
	public static String BBTXMLDocumentProvider_saveFailed;
	public static String BBTXMLDocumentProvider_saveInterrupted;
	public static String BBTXMLDocumentProvider_unsavedChanges;
	public static String BBTXMLSourceEditor_title;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
