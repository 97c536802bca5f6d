/*
 * Checks that a build id file whose content is not a number leaves the descriptor as it was when
 * the part's first hyperlink is followed. The buildIDFile setting stays and no build id is set.
 * BBTXMLUIPlugin's static methods are mocked for the length of the check, a resolver maps paths
 * into the temp directory, and a timer answers No to any delete prompt the link opens.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mockStatic;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

class RelatedSettingsAndActionsPartTest {

    @Test
    void anUnreadableBuildIdFileStaysTheDescriptorsBuildId(@TempDir Path dir) throws Exception {
        // "twelve" cannot be read as a build number.
        Files.writeString(dir.resolve("buildnum"), "twelve");
        Shell shell = new Shell(Display.getDefault());
        // Answers No (keep the file) if the delete prompt opens
        Runnable answerNo = () -> {
            // Searches every shell opened on top of the test shell for a No button and selects it.
            // The disposed check lets the timer run harmlessly after cleanup.
            for (Shell dialog : shell.isDisposed() ? new Shell[0] : shell.getShells()) {
                for (Button button : EntryPointGeneralPartTest.find(dialog, Button.class)) {
                    if (IDialogConstants.NO_LABEL.equals(button.getText())) {
                        button.notifyListeners(SWT.Selection, new Event());
                    }
                }
            }
        };
        // mockStatic makes every static method of BBTXMLUIPlugin a no-op returning defaults until
        // the try ends, so logging the read failure needs no running plugin.
        try (MockedStatic<BBTXMLUIPlugin> log = mockStatic(BBTXMLUIPlugin.class)) {
            IPathResolver resolver = new IPathResolver() {
                public String resolve(Container context, String path) {
                    // Relative paths resolve under the temp directory, so "buildnum" finds the
                    // file written above; deresolve returns paths unchanged.
                    return dir.resolve(path).toString();
                }

                public String deresolve(Container context, String absolutePath) {
                    return absolutePath;
                }
            };
            AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
            app.setBuildIDFile("buildnum");
            RelatedSettingsAndActionsPart part = new RelatedSettingsAndActionsPart(FormFactory.on(shell), () -> null,
                    resolver, List.of());
            part.setFormInput(app);

            // The timer is set before the link fires, so a modal prompt the link opens is answered
            // from inside the prompt's own event loop after 200 ms.
            Display.getDefault().timerExec(200, answerNo);
            Hyperlink link = EntryPointGeneralPartTest.find(part.getSection(), Hyperlink.class).get(0);
            Event enter = new Event();
            enter.character = '\r';
            // Enter on the first hyperlink starts its action.
            link.notifyListeners(SWT.KeyDown, enter);
            assertEquals("buildnum", app.getBuildIDFile());
            assertFalse(app.isSetBuildID());
        } finally {
            // timerExec with -1 cancels the timer if the link never opened a prompt, before the
            // shell is disposed.
            Display.getDefault().timerExec(-1, answerNo);
            shell.dispose();
        }
    }
}
