/*
 * Declares the SDK-dependent asset operations that the descriptor editor calls. Most methods
 * return an IOperationWithResult instead of changing the model: the caller runs the operation,
 * reads its result, and then applies that result to a Container itself. The setters for type and
 * target path take a Supplier, so the value is read only when the operation executes.
 * reconcileAssets is a plain undoable operation with no result to apply.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * SDK-specific handling of the assets of a descriptor. Operations may be {@code null} when not
 * available; the caller adds the assets they return to the model, or removes them.
 */
public interface IAssetsHelper {

    /** All asset types this helper knows. */
    List<? extends BBTAssetType> getAssetTypes();

    /** The types that may be chosen for the asset. */
    List<? extends BBTAssetType> getApplicableAssetTypes(Asset asset);

    /** The type of the asset, or {@code null}. */
    BBTAssetType getAssetType(Asset asset);

    /** Creates a file asset interactively. */
    IOperationWithResult<Asset> createAsset(Container container);

    /** Creates a file or folder asset interactively. */
    IOperationWithResult<Asset> createAsset(Container container, boolean isFolder);

    /** Creates file assets interactively. */
    IOperationWithResult<Iterable<? extends Asset>> createAssets(Container container);

    /** Creates file or folder assets interactively. */
    IOperationWithResult<Iterable<? extends Asset>> createAssets(Container container, boolean isFolder);

    /** Creates an asset for a dropped file with the given source path. */
    IOperationWithResult<Asset> dropAsset(Container container, File localFile, String sourcePath);

    /** Creates assets for dropped files, their source paths deresolved with the given resolver. */
    IOperationWithResult<Iterable<? extends Asset>> dropAssets(Container container, IPathResolver pathResolver,
            Iterable<? extends File> localFiles);

    /** Yields {@code true} when the caller may remove the asset. */
    IOperationWithResult<Boolean> deleteAsset(Asset asset);

    /** Yields the assets the caller may remove. */
    IOperationWithResult<Collection<? extends Asset>> deleteAssets(Iterable<? extends Asset> assets);

    /** Edits an asset interactively. */
    IOperationWithResult<Boolean> editAsset(Asset asset);

    /** Edits the source path of an asset interactively. */
    IOperationWithResult<String> editSourcePath(Asset asset);

    /** Sets the type supplied at execution time. */
    IOperationWithResult<Boolean> setAssetType(Asset asset, Supplier<? extends BBTAssetType> type);

    /** The target path as the user edits it. */
    String getEditableTargetPath(Asset asset);

    /** Sets the target path supplied at execution time. */
    IOperationWithResult<Boolean> setTargetPath(Asset asset, Supplier<String> path);

    /** Brings the container's assets in line with the SDK's view of them. */
    IUndoableOperation reconcileAssets(Container container);

    /** Adds the assets that the asset depends on to the container. */
    IOperationWithResult<Iterable<? extends Asset>> addRequiredDependencies(Asset asset, Container container);

    void dispose();
}
