/*
 * Checks that ranges from BBTXMLDocument.createRange are positions in the text's "bbtxmlRange"
 * category. They shift with edits, stay ordered by offset even when moved, and leave the category
 * when deleted.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrarix.tools.bbt.appdescriptor.util.LocationAdapter;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.junit.jupiter.api.Test;

class BBTXMLPositionTest {

    @Test
    void rangeFollowsEditsUntilDeleted() throws Exception {
        IDocument text = new Document("<qnx><id>a</id><name>b</name></qnx>");
        BBTXMLDocument doc = new BBTXMLDocument(text);
        EObject element = EcoreFactory.eINSTANCE.createEObject();
        LocationAdapter.Range name = doc.createRange(element);
        LocationAdapter.Range id = doc.createRange(element, null);
        // In the 35-character text, <qnx> spans 0 to 4, <id>a</id> spans 5 to 14 and
        // <name>b</name> spans 15 to 28, so name starts at 15 with length 14.
        name.setOffset(15);
        name.setLength(14);
        id.setOffset(20);
        id.setLength(10);
        // id is first placed after name and then moved to 5; the expected array lists id first, so
        // the category must keep offset order after a move.
        id.setOffset(5); // moved before name after it was added

        // The 21-character declaration shifts both ranges by 21. Replacing "a" with "abc" lies
        // inside id, so id grows by 2 to length 12 and name shifts 2 further.
        text.replace(0, 0, "<?xml version=\"1.0\"?>");
        text.replace(text.get().indexOf("a</id>"), 1, "abc");

        assertEquals("<id>abc</id>", text.get(id.getOffset(), id.getLength()));
        assertEquals("<name>b</name>", text.get(name.getOffset(), name.getLength()));
        assertArrayEquals(new Position[] { (Position) id, (Position) name }, text.getPositions("bbtxmlRange"));

        id.delete();
        assertArrayEquals(new Position[] { (Position) name }, text.getPositions("bbtxmlRange"));
        doc.dispose();
    }
}
