/*
 * Checks that BBTXMLOutlinePage follows model edits that are written into the Source text without
 * a reparse. After updateText and draining the display queue, the root tree item's label ends with
 * the new package name.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BBTXMLOutlinePageTest {

    @Test
    void aModelEditWrittenIntoTheTextShowsInTheTree(@TempDir Path dir) throws Exception {
        BBTXMLDocument doc = Descriptors.open(Files.writeString(dir.resolve("bar-descriptor.xml"),
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n"
                        + "    <id>com.example.hello</id>\n</qnx>\n"));
        Shell shell = new Shell(Display.getDefault());
        // The outline is built on a bare shell with null as its first argument, bound only to the
        // opened document.
        BBTXMLOutlinePage outline = new BBTXMLOutlinePage(null, doc);
        outline.createControl(shell);
        // A form edit (or a quick fix) with the Source page showing: written into the text, not reparsed.
        doc.getAppDescriptor(false).eSet(AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME, "com.example.typed");
        doc.updateText();
        // readAndDispatch returns false once the queue is empty, so the loop runs every posted
        // refresh and then stops.
        while (shell.getDisplay().readAndDispatch()) {
            // The refresh is posted to the display thread
        }
        String root = ((Tree) outline.getControl()).getItem(0).getText();
        assertTrue(root.endsWith("com.example.typed"), root);
        outline.dispose();
        shell.dispose();
        doc.dispose();
    }
}
