/*
 * Checks PackageInfoPart in two ways. Typing into its text fields sets the bound AppDescriptor at
 * once, and an empty build id unsets it. Presenting the same problem twice through a mocked
 * ProblemManager must leave one message in the form header, not two.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.utils.elements.Pair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.common.util.BasicDiagnostic;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.swt.layout.FillLayout;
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
            // Fields come back in creation order: 0 is the package name, 1 the version and 2 the
            // build id, as the assertions show.
            PackageInfoPart part = new PackageInfoPart(FormFactory.on(new ManagedForm(shell)));
            AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
            // A build id set before setFormInput must appear as "3", so the fields are filled from
            // the model.
            app.setBuildID(3);
            part.setFormInput(app);
            List<Text> fields = texts(part.getSection(), new ArrayList<>());
            assertEquals("3", fields.get(2).getText());

            fields.get(0).setText("com.example.typed");
            fields.get(1).setText("1.2.3");
            // The text "12" is parsed into the int build id 12.
            fields.get(2).setText("12");
            assertEquals("com.example.typed", app.getPackageName());
            assertEquals("1.2.3", app.getPackageVersion());
            assertEquals(12, app.getBuildID());
            // An empty field unsets the build id rather than storing 0, so isSetBuildID turns
            // false.
            fields.get(2).setText("");
            assertFalse(app.isSetBuildID());
        } finally {
            shell.dispose();
        }
    }

    @Test
    void aProblemPresentedAgainKeepsOneMessage() {
        Shell shell = new Shell(Display.getDefault());
        try {
            ManagedForm form = new ManagedForm(shell);
            // The mocked page only hands out the form's real message manager, which is where the
            // part's messages end up.
            BBTFormPage page = mock(BBTFormPage.class);
            when(page.getMessageManager()).thenReturn(form.getMessageManager());
            form.setContainer(page);
            PackageInfoPart part = new PackageInfoPart(FormFactory.on(form));
            form.addPart(part);
            // The form header shows messages only once it has a size.
            form.getForm().setText("General");
            shell.setLayout(new FillLayout());
            shell.setSize(600, 400);
            shell.layout(true, true);
            AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
            // The key comes from an error diagnostic whose data is app's package name setting, as
            // a validation problem on that feature would be keyed.
            ProblemManager.ProblemKey key = ProblemManager.getProblemKey(new BasicDiagnostic(Diagnostic.ERROR, "test", 0, "",
                    new Object[] { ((InternalEObject) app).eSetting(AppDescriptorPackage.Literals.APP_DESCRIPTOR__PACKAGE_NAME) }));
            ProblemManager manager = mock(ProblemManager.class);
            // For that key the manager reports one error with its text.
            when(manager.getProblems(key)).thenReturn(List.of(Pair.of(IMarker.SEVERITY_ERROR, "The package name is missing.")));

            // Presenting the same key twice stands for a revalidation; one child message
            // afterwards means the second call does not add a duplicate.
            part.presentProblems(manager, List.of(key));
            part.presentProblems(manager, List.of(key));
            assertEquals(1, form.getForm().getForm().getChildrenMessages().length);
        } finally {
            shell.dispose();
        }
    }

    /**
     * Appends Text controls depth-first into the given list and returns that same list.
     */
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
