/*
 * Checks that choosing a folder in the SDK configuration UI shows an error when the folder holds
 * sdk.properties but not the other property files the registry needs. Mockito replaces the
 * directory dialog, the platform and the message dialog, so no UI opens.
 */
package com.alrarix.tools.bbt.ui.sdk;

import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.RETURNS_MOCKS;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.alrarix.tools.bbt.xml.ui.sdk.BasicSDKEditorUIProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;

class AbstractSDKUIProviderTest {

    @Test
    void refusesAFolderThatTheRegistryCannotRead(@TempDir Path folder) throws Exception {
        // An SDK folder with its sdk.properties but neither permissions.properties nor devices.properties.
        Files.copy(new File("stubs/sdk/sdk.properties").toPath(), folder.resolve("sdk.properties"));
        // Every DirectoryDialog built while this scope is open is a mock whose open() returns the
        // temporary folder, as if the user had picked it.
        try (MockedConstruction<DirectoryDialog> chosen = mockConstruction(DirectoryDialog.class,
                (dialog, context) -> when(dialog.open()).thenReturn(folder.toString()));
                MockedStatic<Platform> platform = mockStatic(Platform.class, RETURNS_MOCKS);
                MockedStatic<MessageDialog> messages = mockStatic(MessageDialog.class)) {
            // Passes a null shell with the flag set to true; the chosen folder then goes to the
            // registry, which cannot read it.
            new BasicSDKEditorUIProvider().openSDKConfigurationUI(null, true);

            // The error is shown with a null parent, the SDK title and a message that names the
            // chosen folder.
            messages.verify(() -> MessageDialog.openError(isNull(), eq(Messages.AbstractSDKUIProvider_sdkTitle),
                    contains(folder.toString())));
        }
    }
}
