/*
 * Exercises BBTXMLDocument, which joins a descriptor's shared EMF model with the Source page's
 * text document. A model edit marks the document dirty, and updateText writes it into the text. A
 * text edit is reparsed into a new AppDescriptor by getAppDescriptor(true), and saved() clears the
 * dirty flag. The display-driven tests pump the SWT queue with dispatch so that timed reparses and
 * property events run. They check that these happen on the display thread and that text written
 * from the model is not parsed back. Each test disposes the document before releasing the model
 * reference it was bound to.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;
import com.alrarix.tools.bbt.xml.internal.core.model.AppDescriptorModelManager;
import com.alrarix.tools.utils.ui.core.UIExecutors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.text.Document;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BBTXMLDocumentTest {

    @Test
    void formEditsGoIntoTheTextAndTheReparsedTextIntoTheModelUntilSaved(@TempDir Path dir) throws Exception {
        // The descriptor has both an id and a version number, so the package name and version can
        // each be checked after the round trip through text and model.
        Path file = Files.writeString(dir.resolve("bar-descriptor.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n    <id>com.example.hello</id>\n"
                + "    <versionNumber>1.0.0</versionNumber>\n</qnx>\n");
        IAppDescriptorModelReference model = new AppDescriptorModelManager().getModel(URI.createFileURI(file.toString()));
        Document text = new Document(Files.readString(file));
        BBTXMLDocument doc = new BBTXMLDocument(text);
        doc.setModel(model);
        // load runs before getAppDescriptor(false), so the document already holds a descriptor for
        // the text without a reparse being asked for, and it must still be clean.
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
        // Asking for a reparse after the text changed gives a new descriptor object. It keeps the
        // package name that updateText wrote into the text as well as the version typed into it.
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

        // A fresh manager and document over the file on disk, without load, show that the saved
        // text carries version 2.0.0.
        IAppDescriptorModelReference reopened = new AppDescriptorModelManager().getModel(URI.createFileURI(file.toString()));
        Document reopenedText = new Document(Files.readString(file));
        BBTXMLDocument again = new BBTXMLDocument(reopenedText);
        again.setModel(reopened);
        assertEquals("2.0.0", again.getAppDescriptor(false).getPackageVersion());
        again.dispose();
        reopened.release();
    }

    /**
     * Holds only an id, for the tests that change the package name.
     */
    private static final String HELLO = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n    <id>com.example.hello</id>\n</qnx>\n";

    /** Runs the display's events for the given time, past the idle delay of the timed reparse. */
    private static void dispatch(Display display, long millis) throws InterruptedException {
        // The deadline is wall-clock time; sleeping 10 ms whenever readAndDispatch finds no
        // pending event keeps the loop from spinning while timers come due.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                Thread.sleep(10);
            }
        }
    }

    @Test
    void modelWrittenIntoTheTextOnTheSourcePageIsNotParsedAgain(@TempDir Path dir) throws Exception {
        Display display = Display.getDefault();
        BBTXMLDocument doc = Descriptors.open(Files.writeString(dir.resolve("bar-descriptor.xml"), HELLO));
        AppDescriptor app = doc.getAppDescriptor(false);
        // The Source page is active; a form edit is written into its text (entering the page, validation).
        doc.setReparsingEnabled(true);
        app.eSet(AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME, "com.example.typed");
        doc.updateText();
        dispatch(display, 1000);
        assertSame(app, doc.getAppDescriptor(false));
        doc.dispose();
    }

    @Test
    void timedReparseOfTypedTextRunsOnTheDisplayThread(@TempDir Path dir) throws Exception {
        Display display = Display.getDefault();
        List<Thread> readers = new ArrayList<>();
        // Records the thread of every read of the text, to prove where the timed reparse reads it.
        Document text = new Document(HELLO) {
            @Override
            public String get() {
                readers.add(Thread.currentThread());
                return super.get();
            }
        };
        IAppDescriptorModelReference model = new AppDescriptorModelManager()
                .getModel(URI.createFileURI(Files.writeString(dir.resolve("bar-descriptor.xml"), HELLO).toString()));
        // As the document provider binds it: the model is reloaded and tells on the display thread.
        model.setExecutor(UIExecutors.adaptive(true));
        BBTXMLDocument doc = new BBTXMLDocument(text);
        doc.setModel(model);
        AppDescriptor app = doc.getAppDescriptor(false);
        doc.setReparsingEnabled(true);
        // Reads made while binding and parsing the first time are dropped, so only reads after the
        // typing count.
        readers.clear();
        text.replace(HELLO.indexOf("hello"), 5, "typed");
        // The display thread is busy past the idle delay (building a form page), then the Source page
        // is left: a timed reparse holding the lock off that thread would wait for it for ever.
        Thread.sleep(800);
        dispatch(display, 300);
        // Every read after the typing happened on the display thread, and the reparse produced a
        // new descriptor.
        assertEquals(List.of(display.getThread()), readers);
        assertNotSame(app, doc.getAppDescriptor(false));
        doc.setReparsingEnabled(false);
        doc.dispose();
        model.release();
    }

    @Test
    void parseStatusIsToldOnTheDisplayThread(@TempDir Path dir) throws Exception {
        Display display = Display.getDefault();
        BBTXMLDocument doc = Descriptors.open(Files.writeString(dir.resolve("bar-descriptor.xml"), HELLO));
        List<Thread> told = new ArrayList<>();
        // Records the thread on which each parseStatus change is delivered.
        doc.addPropertyChangeListener("parseStatus", event -> told.add(Thread.currentThread()));
        // The truncated "<qnx>" is not well-formed XML, so the reparse changes the parse status;
        // exactly one event is expected.
        doc.getDocument().set("<qnx>");
        // The reparse runs on a worker thread and is joined. The 100 ms dispatch then runs the
        // notification posted to the display thread, and only that thread may appear in told.
        Thread reparse = new Thread(() -> doc.getAppDescriptor(true));
        reparse.start();
        reparse.join();
        dispatch(display, 100);
        assertEquals(List.of(display.getThread()), told);
        doc.dispose();
    }
}
