/*
 * Checks which constraints the Assets dialog's validation filter lets through, reading the
 * dialog's private model field by reflection to reach its BBTBlockModel. Asset and container
 * constraints pass, whether on a configuration or on the descriptor itself. The descriptor's
 * package ID constraint and constraints on actions are filtered out.
 */
package com.alrarix.tools.bbt.xml.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.Literals;
import com.alrarix.tools.bbt.appdescriptor.util.ConstraintFilter;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * The blocks and the model's connection need the workbench (a ProblemManager asks PlatformUI for its
 * images, setInput connects a workspace file); the dialog's validation filter does not.
 */
class AssetsDialogTest {

    @Test
    void validationChecksOnlyConfigurationsAssetsAndContainerConstraints() throws Exception {
        Shell shell = new Shell(Display.getDefault());
        try {
            // The dialog is constructed but never opened, so its model is read as the constructor
            // left it.
            AssetsDialog dialog = new AssetsDialog("Assets", shell, null); //$NON-NLS-1$
            Field model = AssetsDialog.class.getDeclaredField("model"); //$NON-NLS-1$
            model.setAccessible(true);
            ConstraintFilter filter = ((BBTBlockModel) model.get(dialog)).getConstraintFilter();

            AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
            assertTrue(filter.shouldCheck(AppDescriptorFactory.eINSTANCE.createAsset(), Literals.ASSET, "validSourcePath")); //$NON-NLS-1$
            assertTrue(filter.shouldCheck(AppDescriptorFactory.eINSTANCE.createConfiguration(), Literals.CONTAINER,
                    "validPlatformVersion")); //$NON-NLS-1$
            // The descriptor is also a container, so a container constraint is checked on it too.
            assertTrue(filter.shouldCheck(app, Literals.CONTAINER, "validPlatformVersion")); //$NON-NLS-1$
            // The same object is skipped under its own class's constraint, so the filter decides
            // by the constraint's class and name, not by the object.
            assertFalse(filter.shouldCheck(app, Literals.APP_DESCRIPTOR, "validPackageID")); //$NON-NLS-1$
            assertFalse(filter.shouldCheck(AppDescriptorFactory.eINSTANCE.createAction(), Literals.ACTION, "validPermission")); //$NON-NLS-1$
        } finally {
            shell.dispose();
        }
    }
}
