/*
 * Checks that AppDescriptorModelManager shares one model per file among all references to it,
 * reports loads, reloads and dirtiness to listeners, writes the file on save, and drops the model
 * when the last reference is released. It also checks that load runs through the executor set on
 * the reference, and that a parse error leaves a diagnostic and no descriptor.
 */
package com.alrarix.tools.bbt.xml.internal.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.xml.core.model.IAppDescriptorModelReference;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class AppDescriptorModelManagerTest {
    /**
     * The %s is filled with a suffix, so each text gives a different package name.
     */
    private static final String TEXT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n  <id>com.example.%s</id>\n</qnx>\n";

    private static InputSource text(String id) {
        return new InputSource(new StringReader(String.format(TEXT, id)));
    }

    /**
     * Writes the descriptor to the temporary folder and returns its file URI, so the manager has a
     * real file to load and save.
     */
    private static URI descriptor(Path dir, String id) throws Exception {
        Path file = dir.resolve("bar-descriptor.xml");
        Files.writeString(file, String.format(TEXT, id));
        return URI.createFileURI(file.toString());
    }

    @Test
    void sharesOneModelPerFileAndTellsLoadsReloadsAndDirtiness(@TempDir Path dir) throws Exception {
        URI uri = descriptor(dir, "saved");
        AppDescriptorModelManager manager = new AppDescriptorModelManager();
        IAppDescriptorModelReference first = manager.getModel(uri);
        IAppDescriptorModelReference second = manager.getModel(uri);
        // Two getModel calls for the same URI give references to the same model.
        assertSame(first.get(), second.get());
        List<Integer> events = new ArrayList<>();
        // Only the event type numbers are recorded, so the test checks their sequence.
        second.addAppDescriptorModelListener(event -> events.add(event.getType()));

        first.reload(text("one"), Collections.emptyMap());
        assertEquals("com.example.one", second.getAppDescriptor().getPackageName());
        first.markDirty();
        // Reloading does not clear the dirty mark set just before it.
        first.reload(text("two"), Collections.emptyMap());
        assertTrue(second.isDirty());
        assertEquals("com.example.two", second.getAppDescriptor().getPackageName());
        second.save();
        // Saving through one reference clears the dirty state seen through the other.
        assertFalse(first.isDirty());
        assertTrue(Files.readString(dir.resolve("bar-descriptor.xml"), StandardCharsets.UTF_8).contains("example.two"));
        second.getAppDescriptor().setAuthorName("someone");
        assertTrue(first.isDirty());
        // Five events in order: the first reload, markDirty, the second reload, the save, and the
        // edit.
        assertEquals(List.of(0, 3, 2, 3, 3), events);

        second.release();
        // The second reference is released twice; the model stays loaded because first still holds
        // it.
        second.release();
        first.save();
        assertFalse(first.isDirty());
        // The save runs, but no further event reaches the listener added through the released
        // second reference.
        assertEquals(5, events.size());
        first.release();
        // The last release unloads the model.
        assertFalse(first.isLoaded());
        IAppDescriptorModelReference again = manager.getModel(uri);
        // After a full release, getModel builds a new model instead of reusing the old one.
        assertNotSame(first.get(), again.get());
        again.release();
    }

    @Test
    void loadsFromTheFileThroughTheExecutorAndReportsParseErrors(@TempDir Path dir) throws Exception {
        IAppDescriptorModelReference model = new AppDescriptorModelManager().getModel(descriptor(dir, "saved"));
        List<Runnable> queue = new ArrayList<>();
        List<Integer> events = new ArrayList<>();
        model.addAppDescriptorModelListener(event -> events.add(event.getType()));
        // The executor only queues tasks, so the test decides when loading happens.
        model.setExecutor(queue::add);

        model.load(Collections.emptyMap());
        // load only queues work, so nothing is loaded yet.
        assertFalse(model.isLoaded());
        queue.remove(0).run();
        // Loading takes two queued tasks; the model is loaded only after both have run.
        queue.remove(0).run();
        assertEquals("com.example.saved", model.getAppDescriptor().getPackageName());
        assertEquals(List.of(0), events);
        // A clean parse leaves the shared OK diagnostic.
        assertSame(Diagnostic.OK_INSTANCE, model.getParseDiagnostic());

        // With no executor, reload runs at once on the calling thread.
        model.setExecutor(null);
        // The root tag is never closed, so parsing fails.
        model.reload(new InputSource(new StringReader("<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">")),
                Collections.emptyMap());
        assertEquals(Diagnostic.ERROR, model.getParseDiagnostic().getSeverity());
        assertNull(model.getAppDescriptor());
        // The failed reload still sends an event, appended after the load event.
        assertEquals(List.of(0, 2), events);
        model.release();
    }
}
