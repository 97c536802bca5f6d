/*
 * Runs BasicAssetsHelper operations directly, outside any operation history, and checks the assets
 * they create and change. Each operation is executed with null monitor and info, and its result is
 * read at once. The tests follow an asset through dropping, through type changes that move the
 * target path in and out of lib/, and through target path edits and deletion. They also check undo
 * and redo of a type change and of a deletion that stops partway.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;
import com.alrarix.tools.bbt.xml.core.commands.AbstractOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IStatusWithResult;
import com.alrarix.tools.bbt.xml.core.commands.StatusWithResult;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.ProjectRelativePathResolver;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasicAssetsHelperTest {

    @TempDir
    Path dir;

    /**
     * Executes the operation once and returns its result; undo and redo are left to the caller.
     */
    private static <T> T run(IOperationWithResult<T> operation) throws Exception {
        return operation.execute(null, null).getResult();
    }

    /**
     * Target path, entry flag and type as one list; Arrays.asList is used because the type may be
     * null, which List.of rejects.
     */
    private static List<Object> state(Asset asset) {
        return Arrays.asList(asset.getTargetPath(), asset.isEntry(), asset.getType());
    }

    @Test
    void droppedFilesBecomeAssetsWhoseTypeKeepsSharedLibrariesUnderLib() throws Exception {
        // A dynamic proxy stands in for the project: getLocation returns the temporary directory
        // and every other method returns null, so paths resolve relative to that directory.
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
        // The icon is added at app level first, so the configuration's drops below find it already
        // packaged.
        app.getAssets().add(run(helper.dropAsset(app, icon, "icon.png")));

        // the configuration's drop skips what the app already has
        assertNull(helper.dropAsset(config, icon, "icon.png"));
        // The icon is skipped again, and the rest keep the given order: the library, then the
        // directory.
        List<Asset> dropped = ImmutableList.copyOf(run(helper.dropAssets(config, resolver, List.of(icon, lib, res))));
        config.getAssets().addAll(dropped);
        Asset so = dropped.get(0);
        assertEquals(List.of("libfoo.so", "res"), dropped.stream().map(Asset::getSourcePath).toList());
        // A dropped library starts with its file name as target, not as an entry, and with no
        // type.
        assertEquals(Arrays.asList("libfoo.so", false, null), state(so));
        // The only type offered for the directory is OTHER.
        assertEquals(List.of(BBTAssetType.OTHER), helper.getApplicableAssetTypes(dropped.get(1)));

        // SHARED_LIBRARY prefixes the target with lib/ and sets the type string.
        run(helper.setAssetType(so, () -> BBTAssetType.SHARED_LIBRARY));
        assertEquals(Arrays.asList("lib/libfoo.so", false, "Qnx/Elf"), state(so));
        // The editable target path hides the lib/ prefix, so setting the same name again changes
        // nothing and returns false, while a new name gets the prefix added back.
        assertEquals("libfoo.so", helper.getEditableTargetPath(so));
        assertFalse(run(helper.setTargetPath(so, () -> "libfoo.so")));
        run(helper.setTargetPath(so, () -> "libbar.so"));
        assertEquals("lib/libbar.so", so.getTargetPath());

        // ENTRY_POINT drops the lib/ prefix, sets the entry flag and keeps the type string.
        run(helper.setAssetType(so, () -> BBTAssetType.ENTRY_POINT));
        assertEquals(Arrays.asList("libbar.so", true, "Qnx/Elf"), state(so));
        assertEquals(BBTAssetType.ENTRY_POINT, helper.getAssetType(so));
        // A blank target path clears the target to null.
        run(helper.setTargetPath(so, () -> " "));
        assertNull(so.getTargetPath());
        // deleteAssets returns the assets it removed, in input order.
        assertEquals(dropped, ImmutableList.copyOf(run(helper.deleteAssets(dropped))));
    }

    @Test
    void undoAndRedoOfATypeChangeSetTheTargetPathToo() throws Exception {
        Asset so = AppDescriptorFactory.eINSTANCE.createAsset();
        so.setTargetPath("libfoo.so");
        IOperationWithResult<Boolean> setType = new BasicAssetsHelper(Suppliers.ofInstance(null), null).setAssetType(so, () -> BBTAssetType.SHARED_LIBRARY);
        run(setType);
        // Undo restores both the missing type and the target path from before the change.
        setType.undo(null, null);
        assertEquals(Arrays.asList("libfoo.so", false, null), state(so));
        setType.redo(null, null);
        // Redo applies the lib/ prefix again along with the type.
        assertEquals(Arrays.asList("lib/libfoo.so", false, "Qnx/Elf"), state(so));
    }

    /** An SDK's helper whose deletion of "b" fails: only the deletion of "a" was done, and only it is undone and redone. */
    @Test
    void aRemovalStoppedByAFailedDeletionUndoesAndRedoesOnlyTheDeletionsDone() throws Exception {
        List<String> calls = new ArrayList<>();
        // deleteAsset is overridden, so the removal below is built from these per-asset
        // operations, which record their undo and redo calls.
        BasicAssetsHelper helper = new BasicAssetsHelper(Suppliers.ofInstance(null), null) {
            @Override
            public IOperationWithResult<Boolean> deleteAsset(Asset asset) {
                return new AbstractOperationWithResult<Boolean>("Remove") {
                    @Override
                    public IStatusWithResult<Boolean> execute(IProgressMonitor monitor, IAdaptable info) {
                        // Fails only for b, reporting FALSE as its result rather than throwing.
                        return asset.getSourcePath().equals("b") ? StatusWithResult.FALSE : StatusWithResult.TRUE;
                    }

                    @Override
                    public IStatus undo(IProgressMonitor monitor, IAdaptable info) {
                        calls.add("undo " + asset.getSourcePath());
                        return Status.OK_STATUS;
                    }

                    @Override
                    public IStatus redo(IProgressMonitor monitor, IAdaptable info) {
                        calls.add("redo " + asset.getSourcePath());
                        return Status.OK_STATUS;
                    }
                };
            }
        };
        List<Asset> assets = new ArrayList<>();
        for (String next : List.of("a", "b", "c")) {
            assets.add(AppDescriptorFactory.eINSTANCE.createAsset());
            assets.get(assets.size() - 1).setSourcePath(next);
        }
        IOperationWithResult<Collection<? extends Asset>> remove = helper.deleteAssets(assets);
        // The removal stops at b, and only a is reported as removed.
        assertEquals(assets.subList(0, 1), ImmutableList.copyOf(run(remove)));
        remove.undo(null, null);
        remove.redo(null, null);
        // Neither b's failed operation nor c is undone or redone; only a's operation is.
        assertEquals(List.of("undo a", "redo a"), calls);
    }
}
