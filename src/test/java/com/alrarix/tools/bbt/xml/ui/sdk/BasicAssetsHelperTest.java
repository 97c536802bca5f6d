package com.alrarix.tools.bbt.xml.ui.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.ProjectRelativePathResolver;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicAssetsHelperTest {

    @TempDir
    Path dir;

    private static <T> T run(IOperationWithResult<T> operation) throws Exception {
        return operation.execute(null, null).getResult();
    }

    private static List<Object> state(Asset asset) {
        return Arrays.asList(asset.getTargetPath(), asset.isEntry(), asset.getType());
    }

    @Test
    void droppedFilesBecomeAssetsWhoseTypeKeepsSharedLibrariesUnderLib() throws Exception {
        IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
                (proxy, method, args) -> method.getName().equals("getLocation") ? org.eclipse.core.runtime.Path.fromOSString(dir.toString()) : null);
        IPathResolver resolver = new ProjectRelativePathResolver(Suppliers.ofInstance(project));
        BasicAssetsHelper helper = new BasicAssetsHelper(Suppliers.ofInstance(project), resolver);
        File icon = Files.writeString(dir.resolve("icon.png"), "png").toFile();
        File lib = Files.writeString(dir.resolve("libfoo.so"), "elf").toFile();
        File res = Files.createDirectory(dir.resolve("res")).toFile();
        AppDescriptor app = AppDescriptorFactory.eINSTANCE.createAppDescriptor();
        Configuration config = AppDescriptorFactory.eINSTANCE.createConfiguration();
        app.getConfigurations().add(config);
        app.getAssets().add(run(helper.dropAsset(app, icon, "icon.png")));

        // the configuration's drop skips what the app already has
        assertNull(helper.dropAsset(config, icon, "icon.png"));
        List<Asset> dropped = ImmutableList.copyOf(run(helper.dropAssets(config, resolver, List.of(icon, lib, res))));
        config.getAssets().addAll(dropped);
        Asset so = dropped.get(0);
        assertEquals(List.of("libfoo.so", "res"), dropped.stream().map(Asset::getSourcePath).toList());
        assertEquals(Arrays.asList("libfoo.so", false, null), state(so));
        assertEquals(List.of(BBTAssetType.OTHER), helper.getApplicableAssetTypes(dropped.get(1)));

        run(helper.setAssetType(so, () -> BBTAssetType.SHARED_LIBRARY));
        assertEquals(Arrays.asList("lib/libfoo.so", false, "Qnx/Elf"), state(so));
        assertEquals("libfoo.so", helper.getEditableTargetPath(so));
        assertFalse(run(helper.setTargetPath(so, () -> "libfoo.so")));
        run(helper.setTargetPath(so, () -> "libbar.so"));
        assertEquals("lib/libbar.so", so.getTargetPath());

        run(helper.setAssetType(so, () -> BBTAssetType.ENTRY_POINT));
        assertEquals(Arrays.asList("libbar.so", true, "Qnx/Elf"), state(so));
        assertEquals(BBTAssetType.ENTRY_POINT, helper.getAssetType(so));
        run(helper.setTargetPath(so, () -> " "));
        assertNull(so.getTargetPath());
        assertEquals(dropped, ImmutableList.copyOf(run(helper.deleteAssets(dropped))));
    }
}
