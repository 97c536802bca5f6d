package com.alrarix.tools.bbt.xml.ui.sdk;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.internal.constraints.SimpleConstraints;
import com.alrarix.tools.bbt.core.packaging.BBTAsset;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;
import com.alrarix.tools.bbt.internal.core.utils.VariablesUtil;
import com.alrarix.tools.bbt.xml.core.commands.AbstractOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.core.commands.IStatusWithResult;
import com.alrarix.tools.bbt.xml.core.commands.NoOpWithResult;
import com.alrarix.tools.bbt.xml.core.commands.StatusWithResult;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Iterables2;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Default assets helper. It classifies assets by their entry flag and MIME type, and keeps the
 * target paths of shared libraries under the lib/ prefix.
 */
public class BasicAssetsHelper extends AbstractAssetsHelper {

	/** MIME type. */
	private static final String QNX_ELF = "Qnx/Elf"; //$NON-NLS-1$
	/** Prefix for asset target paths to convert to library properties. */
	private static final String PATH_PREFIX_LIB = "lib/";  //$NON-NLS-1$
	
	// INSTANCE DATA
	
	private final Supplier<IProject> project;
	private final IPathResolver pathResolver;
	
	public BasicAssetsHelper(Supplier<IProject> project, IPathResolver pathResolver) {
		super();
		this.project = project;
		this.pathResolver = pathResolver;
	}
	
	// INVARIANTS
	
	protected final IProject getProject() {
		// The supplier is asked on every call instead of being cached, so this returns whatever
		// project it yields at that moment.
		return project.get();
	}
	
	protected IPathResolver getPathResolver() {
		return pathResolver;
	}
	
	@Override
	public List<? extends BBTAssetType> getAssetTypes() {
		// This is a copy of all enum constants in declaration order, and the returned list cannot
		// be modified.
		return ImmutableList.copyOf(BBTAsset.BBTAssetType.values());
	}
    
	@Override
    public List<? extends BBTAssetType> getApplicableAssetTypes(Asset context) {
    	List<? extends BBTAssetType> result;
    	
    	// A folder source offers only the OTHER type; a file gets the choices of the superclass.
    	if (isFolder(context)) {
    		result = Collections.singletonList(BBTAssetType.OTHER);
    	} else {
    		result = super.getApplicableAssetTypes(context);
    	}
    	
		return result;
	}

    /**
     * A source path counts as a folder when its resolved location ends with a separator or names
     * an existing directory. An asset with no source path is never a folder.
     */
    protected boolean isFolder(Asset asset) {
    	boolean result = false;
    	
    	if (asset.getSourcePath() != null) {
        	IPath location = new Path(getPathResolver().resolve(asset.getContainer(), asset.getSourcePath()));
        	result = location.hasTrailingSeparator() || location.toFile().isDirectory();
    	}
    	
		return result;
	}

	@Override
	public BBTAssetType getAssetType(Asset context) {
		// The entry flag is checked before the MIME type, so an entry asset is ENTRY_POINT
		// whatever its type. A non-entry asset that is not ELF is OTHER.
		BBTAssetType result = BBTAssetType.OTHER;
		
		if (context.isEntry()) {
			result = BBTAssetType.ENTRY_POINT;
		} else if (QNX_ELF.equalsIgnoreCase(context.getType())) {
			// The ELF type is matched ignoring case. An ELF asset targeted under lib/ is a
			// library: "lib/libfoo.so" gives SHARED_LIBRARY and "bin/app" gives EXECUTABLE.
			if (isLib(context.getTargetPath())) {
				result = BBTAssetType.SHARED_LIBRARY;
			} else {
				result = BBTAssetType.EXECUTABLE;
			}
		}
		
		return result;
	}

	/**
	 * Determines whether a <paramref>target path</paramref> is a library.
	 * 
	 * @param targetPath
	 * 			a target path (possibly {@code null} or empty)
	 * 
	 * @return
	 * 		{@code true} if the <paramref>path</paramref> <code>startsWith("{@value #PATH_PREFIX_LIB}")</code>
	 * 
	 * @see #libbify(String, boolean)
	 */
	protected boolean isLib(String targetPath) {
		// The match ignores case, so "LIB/x.so" also counts as a library.
		return StringUtil.safeBlank(targetPath).toLowerCase().startsWith(PATH_PREFIX_LIB);
	}

	/**
	 * Composes the target path name for a library (in the context of the BlackBerry APP
	 * specification).
	 * 
	 * @param path
	 * 			any path (possibly {@code null} or empty)
	 * @param isLib
	 * 			whether the caller wants the path to denote a library
	 * 
	 * @return
	 * 		- the <paramref>path</paramref> if <paramref>isLib</paramref> and the path
	 * 		  is already prefixed with the lib/ prefix
	 * 		- the <paramref>path</paramref> with the {@linkplain #PATH_PREFIX_LIB lib/}
	 * 		  prefix stripped, if <paramref>isLib</paramref> is {@code false} and the
	 * 		  <paramref>path</paramref> is prefixed
	 * 		- prepend the {@linkplain #PATH_PREFIX_LIB lib/} prefix to the <paramref>path</paramref>
	 * 		  and return it if <paramref>isLib</paramref>
	 * 		- the <paramref>path</paramref> unmodified, otherwise
	 */
	protected String libbify(String path, boolean isLib) {
		// ("lib/a.so", true) stays the same, and ("lib/a.so", false) gives "a.so". ("a.so", true)
		// gives "lib/a.so", (null, true) gives "lib/", and ("a.so", false) stays the same.
		String result = path;
		
		boolean prefixed = isLib(path);
		
		if (isLib != prefixed) {
			if (prefixed) {
				// This strips exactly the length of "lib/". Because the prefix test ignores case,
				// "LIB/a.so" becomes "a.so" as well.
				result = path.substring(PATH_PREFIX_LIB.length());
			} else if (StringUtil.isBlank(path)) {
				result = PATH_PREFIX_LIB;
			} else if (!isLib(path)) {
				// The path is trimmed before it is appended, so " a.so " becomes "lib/a.so".
				result = new Path(PATH_PREFIX_LIB).append(path.trim()).toString();
			}
		}
		
		return result;
	}

	/**
	 * The base version recognises nothing, so every discovered file starts as OTHER. Subclasses
	 * override this to inspect the file.
	 */
	protected BBTAssetType discoverAssetType(File localFile) {
		return BBTAssetType.OTHER;
	}
	
	/**
	 * Get the MIME type associated with assets of a given {@code type}.
	 * 
	 * @param type
	 * 			an asset type
	 * @return
	 * 		the MIME type associated with the asset <paramref>type</paramref>, if any,
	 * 		or {@code null}, otherwise
	 * 
	 * @see AbstractAssetsHelper#getApplicableAssetTypes(Asset)
	 */
	protected String getMIMEType(BBTAssetType type) {
		String result;
		
		// Only the ELF-based types carry a MIME type; OTHER maps to null.
		switch (type) {
		case EXECUTABLE:
		case ENTRY_POINT:
		case SHARED_LIBRARY:
			result = QNX_ELF;
			break;
		case OTHER:
		default:
			result = null;
		}
		
		return result;
	}

	/**
	 * Creates an appropriate BlackBerry APP <em>asset</em> representation for a local
	 * {@code file} and its location within the project or archive, as given by its
	 * <paramref>sourcePath</paramref>, in the given <paramref>container</paramref>.  If the
	 * <paramref>file</paramref> does not exist, the asset is of the {@code OTHER} type.
	 * <p>
	 * Subtypes can override this to create custom asset types.  Overrides may use
	 * the file's extension or other metadata in the local file system to determine
	 * an appropriate type for the asset.
	 */
	protected Asset createAsset(final Container container, final String sourcePath, final File localFile) {
		final BBTAssetType type;
		
		// A file that does not exist cannot be inspected, so it becomes OTHER without calling
		// discoverAssetType.
		if (localFile.exists()) {
			type = discoverAssetType(localFile);
		} else {
			type = BBTAssetType.OTHER;
		}
		
		return createAsset(container, sourcePath, type);
	}
	
	/**
	 * Creates a new asset representation with its {@link Asset#getSourcePath() source path} set to
	 * the <paramref>sourcePath</paramref>, its {@link Asset#getTargetPath() destination path} set to
	 * the last segment of the <paramref>sourcePath</paramref> (with the lib/ prefix for shared
	 * libraries), and its {@link Asset#getType() MIME type} and
	 * {@link Asset#isEntry() entry marker} set appropriately for the given asset {@code type}.
	 * 
	 * @param container
	 * 			the container into which the new asset will be added
	 * @param sourcePath
	 * 			the source location of the asset
	 * @param type
	 * 			the asset type
	 * 
	 * @return
	 * 		a new asset representation
	 * 
	 * @see Asset#getSourcePath()
	 * @see Asset#getTargetPath()
	 * @see Asset#getType()
	 * @see Asset#isEntry()
	 * @see #createAsset(Container, String, File)
	 */
	protected Asset createAsset(final Container container, final String sourcePath, final BBTAssetType type) {
		// The target is the last source segment. Source "build/libfoo.so" gives "lib/libfoo.so" as
		// SHARED_LIBRARY and "libfoo.so" for any other type.
		final String targetPath = libbify(VariablesUtil.lastSegment(new Path(sourcePath)),
				type == BBTAssetType.SHARED_LIBRARY);
		
		// Only ENTRY_POINT sets the entry marker.
		return createAsset(sourcePath, targetPath, type == BBTAssetType.ENTRY_POINT, getMIMEType(type));
	} 
	
	/**
	 * Obtain all known assets in the given <paramref>container</paramref>.  If the <paramref>container</paramref>
	 * is a {@link Configuration} then this includes the 'global' assets of its containing APP
	 * specification.
	 */
	protected Iterable<? extends Asset> getAllAssets(final Container container) {
		Iterable<Asset> result = container.getAssets();
		
		if (container instanceof Configuration) {
			// Configuration assets come first, then the app-level assets. The result is a live
			// view over both lists, not a copy.
			result = Iterables.concat(result, ((Configuration) container).getApp().getAssets());
		}
		
		return result;
	}
	
	protected Asset getExistingAsset(final Container container, final String sourcePath) {
		// Assets are matched by resolved location, so two source paths written differently but
		// naming the same location count as the same asset.
		final String resolvedPath = getPathResolver().resolve(container, sourcePath);
		
		return Iterables2.any(getAllAssets(container), new Predicate<Asset>() {

			@Override
			public boolean apply(Asset input) {
				return resolvedPath.equals(getPathResolver().resolve(container, input.getSourcePath()));
			}
		});
	}
	
	/**
	 * Obtain a function to adjust the asset type, if necessary, of a new asset that is about to be
	 * added to the given <paramref>context</paramref> container.
	 */
	protected Function<BBTAssetType, BBTAssetType> adjustTypeOfNewAsset(final Container context) {
		// The base version keeps the discovered type; overrides may change it depending on the
		// container.
		return Functions.identity();
	}
	
	@Override
	public IOperationWithResult<Asset> dropAsset(
			final Container container,
			final File localFile,
			final String sourcePath) {
		
		IOperationWithResult<Asset> result = null;
		
		// When the source path already has an asset, null is returned instead of an operation, so
		// callers must handle null.
		if (getExistingAsset(container, sourcePath.toString()) == null) {
			result = new AbstractOperationWithResult<Asset>(OP_LABEL__ADD_ASSET) {
				@Override
				public IStatusWithResult<Asset> execute(IProgressMonitor monitor, IAdaptable info)
						throws ExecutionException {
					
					// The type is discovered when the operation executes, not when it is built.
					final BBTAssetType type = adjustTypeOfNewAsset(container).apply(
							discoverAssetType(localFile));
					
					return StatusWithResult.ok(createAsset(container, sourcePath, type));
				}
				
				@Override
				public boolean canUndo() {
					return true;
				}
				
				@Override
				public IStatus redo(IProgressMonitor monitor, IAdaptable info)
						throws ExecutionException {
					
					return Status.OK_STATUS;
				}
				
				@Override
				public IStatus undo(IProgressMonitor monitor, IAdaptable info)
						throws ExecutionException {
					
					return Status.OK_STATUS;
				}
			};
		}
		
		return result;
	}

	@Override
	public IOperationWithResult<Iterable<? extends Asset>> dropAssets(
			final Container container,
			final IPathResolver pathResolver,
			Iterable<? extends File> localFiles) {
		
		// The linked map keeps the files in iteration order, and a File repeated in the input is
		// kept once.
		final Map<File, String> sourcePaths = Maps.newLinkedHashMap();
		
		for (File next : localFiles) {
			// The given resolver turns the absolute path back into a source path. The duplicate
			// check below uses this helper's own resolver.
			String sourcePath = pathResolver.deresolve(container, next.getAbsolutePath());
			
			if (getExistingAsset(container, sourcePath.toString()) == null) {
				sourcePaths.put(next, sourcePath);
			}
		}
		
		IOperationWithResult<Iterable<? extends Asset>> result = null;
		
		// If every file already has an asset, null is returned rather than an empty operation.
		if (!sourcePaths.isEmpty()) {
			result = new AbstractOperationWithResult<Iterable<? extends Asset>>(OP_LABEL__ADD_ASSET) {
				@Override
				public IStatusWithResult<Iterable<? extends Asset>> execute(IProgressMonitor monitor, IAdaptable info)
						throws ExecutionException {
					
					List<Asset> result = Lists.newArrayListWithCapacity(sourcePaths.size());
					
					// The adjusting function is obtained once per execution and applied to every
					// file.
					Function<BBTAssetType, BBTAssetType> adjustType = adjustTypeOfNewAsset(container);
					
					for (Entry<File, String> next : sourcePaths.entrySet()) {
						final BBTAssetType type = adjustType.apply(
								discoverAssetType(next.getKey()));
						
						result.add(createAsset(container, next.getValue(), type));
					}
					
					return StatusWithResult.ok(result);
				}
				
				@Override
				public boolean canUndo() {
					return true;
				}
				
				@Override
				public IStatus redo(IProgressMonitor monitor, IAdaptable info)
						throws ExecutionException {
					
					return Status.OK_STATUS;
				}
				
				@Override
				public IStatus undo(IProgressMonitor monitor, IAdaptable info)
						throws ExecutionException {
					
					return Status.OK_STATUS;
				}
			};
		}
		
		return result;
	}

	@Override
	public IOperationWithResult<Boolean> deleteAsset(Asset context) {
		// This is just a no-op that reports success
		return NoOpWithResult.returning(StatusWithResult.TRUE, OP_LABEL__DEL_ASSET);
	}

	@Override
	public IOperationWithResult<Boolean> setAssetType(final Asset asset, final Supplier<? extends BBTAssetType> type) {
		return new AbstractOperationWithResult<Boolean>(OP_LABEL__SET_ASSET_TYPE) {
			private BBTAssetType assetType;
			private boolean oldEntryPoint;
			private String oldType;
			private String oldTargetPath;
			
			@Override
			public IStatusWithResult<Boolean> execute(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				
				// The supplier is read only at execution time.
				assetType = type.get();
				
				// These three values are what undo puts back.
				oldEntryPoint = asset.isEntry();
				oldType = asset.getType();
				oldTargetPath = asset.getTargetPath();
				
				asset.setEntry(assetType == BBTAssetType.ENTRY_POINT);
				asset.setType(getMIMEType(assetType));
				// Changing the type to SHARED_LIBRARY adds the lib/ prefix to the target path;
				// changing it to any other type strips the prefix.
				asset.setTargetPath(libbify(asset.getTargetPath(), assetType == BBTAssetType.SHARED_LIBRARY));
				return StatusWithResult.TRUE;
			}
			
			@Override
			public boolean canUndo() {
				// Undo is offered only after execute has obtained a non-null type.
				return (assetType != null);
			}
			
			@Override
			public IStatus redo(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				
				asset.setEntry(assetType == BBTAssetType.ENTRY_POINT);
				asset.setType(getMIMEType(assetType));
				asset.setTargetPath(libbify(oldTargetPath, assetType == BBTAssetType.SHARED_LIBRARY));
				return Status.OK_STATUS;
			}
			
			@Override
			public IStatus undo(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				
				asset.setType(oldType);
				asset.setEntry(oldEntryPoint);
				asset.setTargetPath(oldTargetPath);
				return Status.OK_STATUS;
			}
		};
	}
	
	/**
	 * Asks for a file, or a folder, and gives its asset: the one the container already has for it,
	 * or a new one, not yet added. The result is null when the dialog is cancelled.
	 */
	@Override
	public IOperationWithResult<Asset> createAsset(final Container context, final boolean isFolder) {
		return new AbstractOperationWithResult<Asset>(OP_LABEL__ADD_ASSET) {
			@Override
			public IStatusWithResult<Asset> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				return StatusWithResult.ok(Iterables.getFirst(chooseAssets(context, isFolder, false), null));
			}
		};
	}

	/** As {@link #createAsset(Container, boolean)}, for several files. */
	@Override
	public IOperationWithResult<Iterable<? extends Asset>> createAssets(final Container context,
			final boolean isFolder) {
		return new AbstractOperationWithResult<Iterable<? extends Asset>>(OP_LABEL__ADD_ASSETS) {
			@Override
			public IStatusWithResult<Iterable<? extends Asset>> execute(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				return StatusWithResult.<Iterable<? extends Asset>> ok(chooseAssets(context, isFolder, true));
			}
		};
	}

	private List<Asset> chooseAssets(Container container, boolean isFolder, boolean multi) {
		Shell shell = Display.getCurrent().getActiveShell();
		String folder = getPathResolver().resolve(container, ""); //$NON-NLS-1$
		List<File> files = Lists.newArrayList();
		if (isFolder) {
			DirectoryDialog dialog = new DirectoryDialog(shell);
			dialog.setFilterPath(folder);
			String chosen = dialog.open();
			if (chosen != null) {
				files.add(new File(chosen));
			}
		} else {
			FileDialog dialog = new FileDialog(shell, multi ? SWT.OPEN | SWT.MULTI : SWT.OPEN);
			dialog.setFilterPath(folder);
			if (dialog.open() != null) {
				for (String next : dialog.getFileNames()) {
					files.add(new File(dialog.getFilterPath(), next));
				}
			}
		}

		List<Asset> result = Lists.newArrayList();
		for (File next : files) {
			String sourcePath = getPathResolver().deresolve(container, next.getAbsolutePath());
			Asset existing = getExistingAsset(container, sourcePath);
			result.add(existing != null ? existing : createAsset(container, sourcePath, next));
		}
		return result;
	}

	// The following methods have no basic implementations

	@Override
	public IOperationWithResult<Boolean> editAsset(Asset context) {
		return null;
	}
	
	@Override
	public IOperationWithResult<String> editSourcePath(Asset context) {
		return null;
	}

	/**
	 * {@inheritDoc}.
	 * <p>
	 * If the asset is a shared library then its target path is returned
	 * with the {@link #PATH_PREFIX_LIB lib/} prefix stripped.
	 */
	@Override
	public String getEditableTargetPath(Asset context) {
		final BBTAssetType type = getAssetType(context);
		
		String result = StringUtil.safeBlank(context.getTargetPath());
		
		// Only shared libraries have the prefix hidden: "lib/libfoo.so" is shown as "libfoo.so".
		if (type == BBTAssetType.SHARED_LIBRARY) {
			result = libbify(result, false);
		}
		
		return result;
	}

	/**
	 * {@inheritDoc}.  In fact this operation is implemented with one caveat:
	 * if the {@code asset} is a {@linkplain #getAssetType(Asset) shared library}
	 * then the {@code path} will be prepended with the lib/ prefix, if necessary.
	 * If the {@code asset} is not a shared library then the {@code path} is set
	 * as given, or the target path is unset if the new {@code path} is empty/blank.
	 */
	@Override
	public IOperationWithResult<Boolean> setTargetPath(final Asset asset, final Supplier<String> path) {
		return new AbstractOperationWithResult<Boolean>(OP_LABEL__SET_ASSET_TRG) {
			
			@Override
			public IStatusWithResult<Boolean> execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
				final String newPath = StringUtil.safeBlank(path.get());
				final String currentPath = getEditableTargetPath(asset);
				
				// The new path is compared with the editable form. Typing "libfoo.so" for a
				// library already at "lib/libfoo.so" is therefore no change and reports FALSE.
				boolean result = !Objects.equal(newPath, currentPath);
				
				if (result) {
					boolean isLib = (getAssetType(asset) == BBTAssetType.SHARED_LIBRARY);
					
					if (isLib) {
						// A library always gets its prefix back, even from blank input: "" becomes
						// "lib/".
						asset.setTargetPath(libbify(newPath, isLib));
					} else if (StringUtil.isBlank(newPath)) {
						// For any other asset, a blank path unsets the attribute instead of
						// storing an empty string.
						asset.eUnset(AppDescriptorPackage.Literals.ASSET__TARGET_PATH);
					} else {
						asset.setTargetPath(newPath);
					}
				}

				return (result ? StatusWithResult.TRUE : StatusWithResult.FALSE);
			}
			
			@Override
			public boolean canUndo() {
				return true;
			}
			
			@Override
			public IStatus redo(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				
				return Status.OK_STATUS;
			}
			
			@Override
			public IStatus undo(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				
				return Status.OK_STATUS;
			}
		};

	}

	@Override
	public IUndoableOperation reconcileAssets(Container container) {
		return null;
	}

	/**
	 * Adds to the <paramref>container</paramref> a shared library asset for each library that the
	 * constraints find missing for the asset (built next to it), with its source path next to the
	 * asset's.
	 */
	@Override
	public IOperationWithResult<Iterable<? extends Asset>> addRequiredDependencies(final Asset context, final Container container) {
		return new AbstractOperationWithResult<Iterable<? extends Asset>>(OP_LABEL__ADD_ASSETS) {
			@Override
			public IStatusWithResult<Iterable<? extends Asset>> execute(IProgressMonitor monitor, IAdaptable info)
					throws ExecutionException {
				
				List<Asset> result = Lists.newArrayList();
				IPath folder = new Path(context.getSourcePath()).removeLastSegments(1);
				for (String next : SimpleConstraints.getMissingDependencies(context, PathResolvers.adapt(getPathResolver()))) {
					result.add(createAsset(container, folder.append(next).toString(), BBTAssetType.SHARED_LIBRARY));
				}
				container.getAssets().addAll(result);
				return StatusWithResult.ok(result);
			}
		};
	}
}
