/*
 * Checks that the helper's create and copy operations choose names that don't clash with
 * configurations already in the app descriptor. Each operation is run directly and its result is
 * added to the descriptor by hand, so the next name must skip everything added before it. Results
 * that are not added do not count as taken.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;

import org.junit.jupiter.api.Test;

class BasicConfigurationsHelperTest {
    private final BasicConfigurationsHelper helper = new BasicConfigurationsHelper();

    /**
     * Executes the operation with a null monitor and info and unwraps its result; the operations
     * here must work without either.
     */
    private static <T> T run(IOperationWithResult<T> operation) throws Exception {
        return operation.execute(null, null).getResult();
    }

    /**
     * Appends the configuration to the descriptor and returns it, so the next operation sees its
     * name as taken.
     */
    private static Configuration add(AppDescriptor app, Configuration config) {
        app.getConfigurations().add(config);
        return config;
    }

    @Test
    void newConfigurationsGetTheFirstFreeNumber() throws Exception {
        AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
        assertEquals("Configuration 1", add(app, run(helper.createConfiguration(app))).getName());
        assertEquals("Configuration 2", add(app, run(helper.createConfiguration(app))).getName());
        // Given the descriptor rather than a configuration, the copy operation also yields the
        // next numbered name: 3, because 1 and 2 were added.
        assertEquals("Configuration 3", run(helper.copyConfiguration(app)).getName());
    }

    @Test
    void copiesAreNamedAfterTheOriginalAndCopyItsAssets() throws Exception {
        AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
        Configuration debug = add(app, AppDescriptorFactory.eINSTANCE.createConfiguration());
        debug.setName("Debug");
        Asset asset = AppDescriptorFactory.eINSTANCE.createAsset();
        asset.setSourcePath("a.so");
        debug.getAssets().add(asset);

        Configuration copy = add(app, run(helper.copyConfiguration(debug)));
        assertEquals("Copy of Debug", copy.getName());
        assertEquals("a.so", copy.getAssets().get(0).getSourcePath());
        // The copied asset has the same path but is a different object, so assets are copied
        // rather than shared.
        assertNotSame(asset, copy.getAssets().get(0));
        // "Copy of Debug" is now in the descriptor, so the second copy becomes "Copy (2) of
        // Debug". Because that one is added too, the unadded third copy gets (3).
        assertEquals("Copy (2) of Debug", add(app, run(helper.copyConfiguration(debug))).getName());
        assertEquals("Copy (3) of Debug", run(helper.copyConfiguration(debug)).getName());
    }
}
