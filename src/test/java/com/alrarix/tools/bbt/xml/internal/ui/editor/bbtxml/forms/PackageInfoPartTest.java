package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.ManagedForm;
import org.junit.jupiter.api.Test;

class PackageInfoPartTest {

    @Test
    void typingInTheFieldsChangesTheModel() {
        Shell shell = new Shell(Display.getDefault());
        try {
            PackageInfoPart part = new PackageInfoPart(FormFactory.on(new ManagedForm(shell)));
            AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
            app.setBuildID(3);
            part.setFormInput(app);
            List<Text> fields = texts(part.getSection(), new ArrayList<>());
            assertEquals("3", fields.get(2).getText());

            fields.get(0).setText("com.example.typed");
            fields.get(1).setText("1.2.3");
            fields.get(2).setText("12");
            assertEquals("com.example.typed", app.getPackageName());
            assertEquals("1.2.3", app.getPackageVersion());
            assertEquals(12, app.getBuildID());
            fields.get(2).setText("");
            assertFalse(app.isSetBuildID());
        } finally {
            shell.dispose();
        }
    }

    private static List<Text> texts(Composite parent, List<Text> result) {
        for (Control next : parent.getChildren()) {
            if (next instanceof Text) {
                result.add((Text) next);
            } else if (next instanceof Composite) {
                texts((Composite) next, result);
            }
        }
        return result;
    }
}
