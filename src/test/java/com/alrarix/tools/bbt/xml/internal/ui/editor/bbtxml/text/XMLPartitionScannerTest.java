/*
 * Checks the partitioning that BBTXMLDocumentSetupParticipant installs under
 * "__bbtxml_partitioning". The declaration and tags become tag partitions, and a comment stays one
 * partition even when it holds tag-like text. Element text and CDATA become default content. The
 * edit after setup shows the partitions are updated for a change inside a comment.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.BBTXMLDocumentSetupParticipant;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextUtilities;
import org.junit.jupiter.api.Test;

class XMLPartitionScannerTest {

    @Test
    void partitionsDescriptorThroughSetupParticipant() throws Exception {
        Document doc = new Document("<?xml version=\"1.0\"?>\n<!-- a <b> -->\n<qnx><id>x</id>"
                + "<description><![CDATA[1 < 2 > 0]]></description></qnx>");
        new BBTXMLDocumentSetupParticipant().setup(doc);

        // The edit inside the comment is repartitioned incrementally.
        doc.replace(doc.get().indexOf(" a "), 0, "<qnx>");

        List<String> actual = new ArrayList<>();
        // Passing false leaves out zero-length partitions, so only non-empty regions are listed in
        // document order.
        for (ITypedRegion region : TextUtilities.computePartitioning(doc, "__bbtxml_partitioning", 0, doc.getLength(), false)) {
            actual.add(region.getType() + " " + doc.get(region.getOffset(), region.getLength()));
        }
        String tag = XMLPartitionScanner.XML_TAG + " ";
        String text = IDocument.DEFAULT_CONTENT_TYPE + " ";
        // The CDATA section with its "<" and ">" stays one default-content region instead of being
        // split into tags.
        assertEquals(List.of(tag + "<?xml version=\"1.0\"?>", text + "\n",
                XMLPartitionScanner.XML_COMMENT + " <!--<qnx> a <b> -->", text + "\n",
                tag + "<qnx>", tag + "<id>", text + "x", tag + "</id>", tag + "<description>",
                text + "<![CDATA[1 < 2 > 0]]>", tag + "</description>", tag + "</qnx>"), actual);
    }
}
