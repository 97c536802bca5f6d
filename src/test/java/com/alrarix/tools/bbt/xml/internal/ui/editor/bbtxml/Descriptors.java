/*
 * Opens a descriptor file as the editor would for use by the tests. It builds a BBTXMLDocument
 * over the file's text, binds it to a model reference from a new AppDescriptorModelManager, and
 * parses once before returning.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.text.Document;

/** Test support: opens a descriptor file as the editor does, a document bound to the file's shared model. */
public final class Descriptors {

	private Descriptors() {
	}

	public static BBTXMLDocument open(Path file) throws IOException {
		BBTXMLDocument result = new BBTXMLDocument(new Document(Files.readString(file)));
		result.setModel(new AppDescriptorModelManager().getModel(URI.createFileURI(file.toString())));
		// The forced parse lets callers use getAppDescriptor(false) right away without calling
		// load.
		result.getAppDescriptor(true);
		return result;
	}
}
