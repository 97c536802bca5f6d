/*
 * Checks that BBTXMLDocumentProvider keeps its parsed app descriptor in step with the text file
 * buffer. When the buffer's content is replaced from outside, the document is parsed again and is
 * not dirty. A later form edit written back with updateText keeps the outside change. Static mocks
 * supply the workspace, platform, UI and file buffer manager, and the buffer listener the provider
 * registers is captured and called by hand.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBufferListener;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.Document;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

class BBTXMLDocumentProviderTest {

    @Test
    void textReadAgainFromItsFileIsParsedIntoTheFormsAndKeptOnSave() throws Exception {
        String saved = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<qnx xmlns=\"http://www.qnx.com/schemas/application/1.0\">\n"
                + "    <id>com.example.hello</id>\n    <versionNumber>1.0.0</versionNumber>\n</qnx>\n";
        // Creates the SWT display on this thread before the provider needs one.
        Display.getDefault();
        // The workspace, the platform and the file buffer manager outside a running workbench.
        try (MockedStatic<ResourcesPlugin> resources = mockStatic(ResourcesPlugin.class, RETURNS_MOCKS);
                MockedStatic<Platform> platform = mockStatic(Platform.class, RETURNS_MOCKS);
                MockedStatic<PlatformUI> ui = mockStatic(PlatformUI.class, RETURNS_MOCKS);
                MockedStatic<FileBuffers> fileBuffers = mockStatic(FileBuffers.class)) {
            ITextFileBufferManager manager = mock(ITextFileBufferManager.class);
            ITextFileBuffer buffer = mock(ITextFileBuffer.class);
            Document text = new Document(saved);
            // The manager hands out one buffer whose document is the real Document above, so text
            // changes are seen by the provider.
            fileBuffers.when(FileBuffers::getTextFileBufferManager).thenReturn(manager);
            when(manager.getTextFileBuffer(any(), any())).thenReturn(buffer);
            when(buffer.getDocument()).thenReturn(text);
            // The input adapts only to ILocationProvider, which gives the file path the provider
            // uses to find the buffer.
            ILocationProvider location = element -> new Path("/hello/bar-descriptor.xml");
            IAdaptable input = new IAdaptable() {
                @Override
                public <T> T getAdapter(Class<T> adapter) {
                    return adapter == ILocationProvider.class ? adapter.cast(location) : null;
                }
            };

            BBTXMLDocumentProvider provider = BBTXMLDocumentProvider.getInstance();
            ArgumentCaptor<IFileBufferListener> bufferListener = ArgumentCaptor.forClass(IFileBufferListener.class);
            // Getting the instance registers a buffer listener with the manager; the capture lets
            // the test send buffer events itself.
            verify(manager).addFileBufferListener(bufferListener.capture());
            provider.connect(input);
            IBBTXMLDocument doc = provider.getBBTXMLDocument(input);
            // The first call parses the saved text, so there is a model for the later replacement
            // to refresh.
            doc.getAppDescriptor(false);

            // The file changed outside is read again into the buffer's document (File > Refresh).
            bufferListener.getValue().bufferContentAboutToBeReplaced(buffer);
            // The text is changed between the two listener calls, as happens when a buffer is read
            // again from its file.
            text.set(saved.replace("1.0.0", "2.0.0"));
            bufferListener.getValue().bufferContentReplaced(buffer);
            AppDescriptor app = doc.getAppDescriptor(false);
            assertEquals("2.0.0", app.getPackageVersion());
            // Text read again from the file is not a local edit, so the document stays clean.
            assertFalse(doc.isDirty());

            // A form edit, then the save's updateText, keeps the outside change.
            app.eSet(AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME, "com.example.typed");
            // Writes the edited model back into the document text; the edit was made on the model
            // parsed after the refresh, so the new version number is still there.
            doc.updateText();
            assertTrue(text.get().contains("<versionNumber>2.0.0</versionNumber>"), text.get());
            // Releases the singleton before the static mocks close.
            provider.release();
        }
    }
}
