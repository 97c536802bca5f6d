package com.alrarix.tools.bbt.xml.ui.sdk;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.xml.core.commands.AbstractOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IStatusWithResult;
import com.alrarix.tools.bbt.xml.core.commands.StatusWithResult;
import com.alrarix.tools.utils.collect.Iterators2;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Base for default implementations of assets helpers.
 *
 * @see IAssetsHelper
 */
abstract public class AbstractAssetsHelper
        implements IAssetsHelper {

    /**
     * These are read once, when this class is initialized; reading a Messages field first loads
     * its bundle, so the labels are already filled.
     */
    public static final String OP_LABEL__ADD_ASSET = Messages.AbstractAssetsHelper_opAdd;
    public static final String OP_LABEL__ADD_ASSETS = Messages.AbstractAssetsHelper_opAddMulti;
    public static final String OP_LABEL__EDIT_ASSET = Messages.AbstractAssetsHelper_opEdit;
    public static final String OP_LABEL__SET_ASSET_SRC = Messages.AbstractAssetsHelper_opSrcPath;
    public static final String OP_LABEL__SET_ASSET_TRG = Messages.AbstractAssetsHelper_opTrgPath;
    public static final String OP_LABEL__SET_ASSET_TYPE = Messages.AbstractAssetsHelper_opType;
    public static final String OP_LABEL__DEL_ASSET = Messages.AbstractAssetsHelper_opRemove;
    public static final String OP_LABEL__DEL_ASSETS = Messages.AbstractAssetsHelper_opRemoveMany;
    public static final String OP_LABEL__RECONCILE_ASSETS = Messages.AbstractAssetsHelper_opReconcile;

    /**
     * {@inheritDoc}
     * <p>
     * The base class implementation does nothing.
     * </p>
     */
    @Override
    public void dispose() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     * <p>
     * The base class implementation simply returns {@link #getAssetTypes()}, regardless of the
     * provided <code>asset</code>.
     * </p>
     */
    @Override
    public List<? extends BBTAsset.BBTAssetType> getApplicableAssetTypes(Asset asset) {
        return getAssetTypes();
    }

    /**
     * Returns a predicate that returns <code>true</code> for those assets which are entry points.
     */
    protected Predicate<Asset> entryPointPredicate() {
        // A new predicate each call; apply dereferences its input, so the assets filtered must not
        // contain null.
        return new Predicate<Asset>() {
            @Override
            public boolean apply(Asset input) {
                return input.isEntry();
            }
        };
    }

    /**
     * Retrieve an iterable over all of the entry points in a given container.
     *
     * @param container
     *            the container to retrieve the entry points from (must not be <code>null</code>)
     * @return an iterable over all of the entry points in the container; never <code>null</code>,
     *         might have no members
     */
    protected Iterable<? extends Asset> getEntryPoints(Container container) {
        // Iterables.filter returns a live view, so each iteration re-reads the container's assets
        // and sees later changes.
        return Iterables.filter(container.getAssets(), entryPointPredicate());
    }

    /**
     * Creates an asset.
     * <p>
     * Note that paths and asset type may be any value the XSD schema may produce; if you have
     * restrictions, you will need to implement your own version.
     * </p>
     *
     * @param sourcePath
     *            the source path for the asset (<code>null</code> will prevent the asset from
     *            having a source path)
     * @param targetPath
     *            the target path for the asset (<code>null</code> will prevent the asset from
     *            having a target path)
     * @param entryPoint
     *            <code>true</code> if the asset is an entry point, <code>false</code> otherwise
     * @param type
     *            the BBT asset type
     * @return the asset with the provided configuration; never <code>null</code>
     */
    protected Asset createAsset(String sourcePath, String targetPath, boolean entryPoint, String type) {
        Asset result = AppDescriptorFactory.eINSTANCE.createAsset();
        // Null paths are left unset rather than set to null; the type is set as given, even when
        // null.
        if (sourcePath != null) {
            result.setSourcePath(sourcePath);
        }
        if (targetPath != null) {
            result.setTargetPath(targetPath);
        }
        result.setEntry(entryPoint);
        result.setType(type);
        return result;
    }

    @Override
    public IOperationWithResult<Asset> createAsset(Container container) {
        return createAsset(container, false);
    }

    @Override
    public IOperationWithResult<Iterable<? extends Asset>> createAssets(Container container) {
        return createAssets(container, false);
    }

    @Override
    public IOperationWithResult<Collection<? extends Asset>> deleteAssets(Iterable<? extends Asset> assets) {
        // Stays null when no operation can be built: an empty input, or any asset that cannot be
        // deleted.
        IOperationWithResult<Collection<? extends Asset>> result = null;

        final List<Asset> assetsToDelete = Lists.newArrayList();
        final List<IOperationWithResult<Boolean>> ops = Lists.newArrayList();

        // see if it's possible to delete all of the assets
        for (Asset next : assets) {
            IOperationWithResult<Boolean> op = deleteAsset(next);
            // All or nothing when building: one asset without a delete operation discards every
            // operation gathered so far.
            if (op == null) {
                // can't do it
                ops.clear();
                break;
            } else {
                assetsToDelete.add(next);
                ops.add(op);
            }
        }

        if (!ops.isEmpty()) {
            // assetsToDelete and ops are parallel lists, entry i of one pairing with entry i of
            // the other; execute walks them in step.
            result = new AbstractOperationWithResult<Collection<? extends Asset>>(OP_LABEL__DEL_ASSETS) {

                @Override
                public IStatusWithResult<Collection<? extends Asset>> execute(IProgressMonitor monitor, IAdaptable info)
                        throws ExecutionException {
                    Iterator<Asset> assetIter = assetsToDelete.iterator();
                    Iterator<IOperationWithResult<Boolean>> opIter = ops.iterator();

                    // in this case, we attempt to perform as many deletions as we can
                    SubMonitor sub = SubMonitor.convert(monitor, assetsToDelete.size());
                    while (opIter.hasNext()) {
                        // Keeps the asset iterator in step, so its current element is the asset
                        // whose operation runs next.
                        assetIter.next();

                        IStatusWithResult<Boolean> nested = opIter.next().execute(sub.newChild(1), info);
                        // Success needs a non-null status below ERROR and a TRUE result; a WARNING
                        // with TRUE still counts as deleted.
                        if ((nested != null) && (nested.getSeverity() < IStatus.ERROR)
                                && Boolean.TRUE.equals(nested.getResult())) {
                            continue;
                        }

                        // if here, then there was an error, so we leave the rest in and quit
                        assetIter.remove();
                        opIter.remove();

                        // The failed asset and its operation have just been removed; this drops
                        // every later, unattempted one too, so assetsToDelete and ops end up holding only
                        // the deletions actually done, which undo and redo then repeat.
                        while (assetIter.hasNext()) {
                            assetIter.next();
                            assetIter.remove();
                            opIter.next();
                            opIter.remove();
                        }

                        break;
                    }
                    // Fills the monitor even when the loop stopped early.
                    sub.done();

                    // The result is an unmodifiable view of the trimmed assetsToDelete list.
                    return StatusWithResult.ok(Collections.unmodifiableCollection(assetsToDelete));
                }

                public boolean canUndo() {
                    // True once built, since ops is never empty here; after execute, false only if
                    // the first deletion failed.
                    return !assetsToDelete.isEmpty();
                }

                @Override
                public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                    // Undoes in reverse of execution order, so later deletions are undone before
                    // earlier ones.
                    SubMonitor sub = SubMonitor.convert(monitor, ops.size());

                    Iterator<IOperationWithResult<Boolean>> iter = Iterators2.reverseIterator(ops);
                    while (iter.hasNext()) {
                        iter.next().undo(sub.newChild(1), info);
                    }

                    sub.done();

                    return Status.OK_STATUS;
                }

                @Override
                public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                    SubMonitor sub = SubMonitor.convert(monitor, ops.size());

                    Iterator<IOperationWithResult<Boolean>> iter = ops.iterator();
                    while (iter.hasNext()) {
                        iter.next().redo(sub.newChild(1), info);
                    }

                    sub.done();

                    return Status.OK_STATUS;
                }

            };
        }

        return result;
    }

}
