package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.text.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BBTXMLDocumentTest {

    @Test
    void formEditsGoIntoTheTextAndTheReparsedTextIntoTheModelUntilSaved(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("bar-descriptor.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n    <id>com.example.hello</id>\n"
                + "    <versionNumber>1.0.0</versionNumber>\n</qnx>\n");
        IAppDescriptorModelReference model = new AppDescriptorModelManager().getModel(URI.createFileURI(file.toString()));
        Document text = new Document(Files.readString(file));
        BBTXMLDocument doc = new BBTXMLDocument(text);
        doc.setModel(model);
        doc.load();
        AppDescriptor app = doc.getAppDescriptor(false);
        assertFalse(doc.isDirty());

        // A form field edit (PackageInfoPart.valueChanged) marks the document dirty; updateText
        // writes it into the Source page's text.
        app.eSet(AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME, "com.example.typed");
        assertTrue(doc.isDirty());
        doc.updateText();
        assertTrue(text.get().contains("<id>com.example.typed</id>"), text.get());

        // A text edit on the Source page is reparsed when the page is left.
        text.replace(text.get().indexOf("1.0.0"), 5, "2.0.0");
        AppDescriptor reparsed = doc.getAppDescriptor(true);
        assertNotSame(app, reparsed);
        assertEquals("com.example.typed", reparsed.getPackageName());
        assertEquals("2.0.0", reparsed.getPackageVersion());

        // The provider's save operation: write the model into the text, save the text, mark saved.
        doc.updateText();
        Files.writeString(file, text.get());
        doc.saved();
        assertFalse(doc.isDirty());
        doc.dispose();
        model.release();

        IAppDescriptorModelReference reopened = new AppDescriptorModelManager().getModel(URI.createFileURI(file.toString()));
        Document reopenedText = new Document(Files.readString(file));
        BBTXMLDocument again = new BBTXMLDocument(reopenedText);
        again.setModel(reopened);
        assertEquals("2.0.0", again.getAppDescriptor(false).getPackageVersion());
        again.dispose();
        reopened.release();
    }
}
