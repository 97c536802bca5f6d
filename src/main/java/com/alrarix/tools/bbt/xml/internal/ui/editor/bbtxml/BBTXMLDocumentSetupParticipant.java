/*
 * Installs a fast partitioner that splits a document into XML tag and comment partitions.
 * Documents supporting several partitionings get it under the BBT XML partitioning name that the
 * provider's connect checks; others receive it as their default partitioner.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.text.XMLPartitionScanner;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;

public class BBTXMLDocumentSetupParticipant implements IDocumentSetupParticipant {
	public void setup(IDocument document) {
		IDocumentPartitioner partitioner = new FastPartitioner(
				new XMLPartitionScanner(), new String[] { "__xml_tag", "__xml_comment" });
		// Connected to the document before it is registered.
		partitioner.connect(document);
		if (document instanceof IDocumentExtension3) {
			((IDocumentExtension3)document).setDocumentPartitioner("__bbtxml_partitioning", partitioner);
		} else {
			document.setDocumentPartitioner(partitioner);
		}
	}
}
