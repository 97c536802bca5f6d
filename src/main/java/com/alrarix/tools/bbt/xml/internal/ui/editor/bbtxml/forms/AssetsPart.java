/*
 * Shows the assets of an app descriptor or one of its build configurations in a multi-column
 * table, and lets the user add, drop, remove and edit them. The constructor builds the table,
 * action buttons, file-drop support and hide-inherited checkbox, and binds their events to methods
 * of this part by name. setConfiguration binds a container: it reconciles its assets, enables the
 * add buttons by probing the IAssetsHelper, and registers model listeners that update the table
 * through an executor. Each action gets an operation from the helper, runs it between
 * openOperation and closeOperation, then updates the container and the table. The nested classes
 * supply rows, labels and cell editing; they share the bound container, showInherited,
 * selectedAssets, helper and pathResolver, so helper must be set before a non-null configuration
 * is bound.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import static com.google.common.collect.Iterables.concat;
import static com.alrarix.tools.utils.collect.Iterables2.exists;
import static java.util.Collections.singleton;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.core.packaging.BBTAsset.BBTAssetType;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager.ProblemKey;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.TableConfiguration;
import com.alrarix.tools.bbt.xml.ui.sdk.IAssetsHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.IAssetsUIHelper;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker.Registration;
import com.alrarix.tools.swt.FileDropSupport;
import com.alrarix.tools.utils.MutableSupplier;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Block;
import com.alrarix.tools.utils.ui.core.UIExecutors;
import com.alrarix.tools.utils.ui.jface.DynamicLabelProvider;
import com.alrarix.tools.utils.ui.jface.DynamicTableLabelProvider;
import com.alrarix.tools.utils.ui.jface.ITableEditingSupportProvider;
import com.alrarix.tools.utils.ui.jface.TableEditingSupport;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class AssetsPart extends BBTSectionPart
		implements IAdaptable {

	/**
	 * Column property names. Their order fixes the COL_* indices and must match HEADINGS;
	 * AssetLabels and AssetEditingSupport expose methods named after them (getSourcePathText,
	 * canEditTargetPath, getPublicCellEditor, ...) and are given these names.
	 */
	private static final String[] COLUMNS = { "sourcePath", "targetPath", "type", "public" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final String[] HEADINGS = { Messages.AssetsPart_source, Messages.AssetsPart_target, Messages.AssetsPart_type, Messages.AssetsPart_public };
	/**
	 * Indices into COLUMNS. Column 0, sourcePath, has no constant and gets no editing support.
	 */
	private static final int COL_TARGET_PATH = 1;
	private static final int COL_TYPE = 2;
	private static final int COL_PUBLIC = 3;

	/**
	 * Key under which each action button is tagged with its AssetActionKind; assetAction reads the
	 * kind back from the clicked button.
	 */
	private static final String TAG_ACTION = "action"; //$NON-NLS-1$

	private static enum AssetActionKind {
		ADD_FILES,
		ADD_FOLDERS,
		REMOVE,
		EDIT;
	}

	private TableViewer table;
	private Button addFileButton;
	private Button addFolderButton;
	private Button removeButton;

	private Button hideInherited;

	private IAssetsHelper helper;

	private IPathResolver pathResolver;

	private Container container;
	/**
	 * Replaced on each table selection change; starts as an empty list rather than null.
	 */
	private List<? extends Asset> selectedAssets = Collections.emptyList();

	/**
	 * When true, a bound Configuration also lists its app's assets; the checkbox shows the
	 * inverse.
	 */
	private boolean showInherited = true;

	/**
	 * Model listeners for the bound container; released on dispose and before every rebinding, so
	 * at most one registration is live.
	 */
	private Registration assetRefresh;
	/**
	 * Executor tied to the table control; model notifications post their table updates through it
	 * instead of touching the viewer directly.
	 */
	private Executor refresher;

	public AssetsPart(FormFactory factory) {
		this(factory, false);
	}

	/**
	 * Embedded parts get an untitled section; standalone parts get a titled one.
	 */
	public AssetsPart(FormFactory factory, boolean embedded) {
		super(embedded
				? factory.noTitleSection(Messages.AssetsPart_title, 2, true)
				: factory.section(Messages.AssetsPart_title, 2, true, 0));

		TableConfiguration tableConfig = TableConfiguration.create()
				.columns(COLUMNS.length)
				.style(SWT.MULTI)
				.contents(new AssetsContentProvider())
					.labels(DynamicTableLabelProvider.extrinsic(COLUMNS, HEADINGS, new AssetLabels(), true));

		table = factory.table(tableConfig);
		// Needs the table control, so it can only be created after the table.
		this.refresher = UIExecutors.async(table.getControl());

		// The callbacks are found by method name and argument type, so renaming assetsSelected,
		// addResourceAssets, addFileAssets, assetAction or toggleInherited breaks the binding.
		Block<List<? extends Asset>> assetSelectionCallback = FormFactory.callback(this, "assetsSelected", List.class); //$NON-NLS-1$
		FormFactory.bindMultiSelection(table, assetSelectionCallback);

		FileDropSupport drop = new FileDropSupport(table.getControl());
		// Workspace resources and plain file-system files arrive through different handlers.
		drop.onMultiResourcesDrop(this, "addResourceAssets"); //$NON-NLS-1$
		drop.onMultiFilesDrop(this, "addFileAssets"); //$NON-NLS-1$

		Block<Button> assetAction = FormFactory.callback(this, "assetAction", Button.class); //$NON-NLS-1$
		// A click on any button in the group calls assetAction with that button; the action kind
		// comes from the tag set below.
		FormFactory.bindSingleSelection(factory.buttonGroup(SWT.VERTICAL), assetAction);
		this.addFileButton = FormFactory.tag(TAG_ACTION, AssetActionKind.ADD_FILES, factory.button(Messages.AssetsPart_add));
		this.addFolderButton = FormFactory.tag(TAG_ACTION, AssetActionKind.ADD_FOLDERS, factory.button(Messages.AssetsPart_addFolders));
		this.removeButton = FormFactory.tag(TAG_ACTION, AssetActionKind.REMOVE, factory.button(Messages.BuildConfigurationsPart_remove));
		factory.done();

		Block<Boolean> hideInheritedCallback = FormFactory.callback(this, "toggleInherited", Boolean.class); //$NON-NLS-1$
		// Initially unchecked because showInherited starts true; spans both columns of the
		// section.
		this.hideInherited = FormFactory.bindSelection(FormFactory.span(2, factory.checkbox(Messages.AssetsPart_hideCommon, !showInherited)), hideInheritedCallback);
		factory.done();
	}

	public void setPathResolver(IPathResolver resolver) {
		this.pathResolver = resolver;
	}

	public void setAssetsHelper(IAssetsHelper helper) {
		this.helper = helper;
	}

	@Override
	public void dispose() {
		// Listeners go first, so no queued notification targets a part whose table is being
		// disposed.
		if (assetRefresh != null) {
			assetRefresh.unregister();
			assetRefresh = null;
		}

		super.dispose();
	}

	@Override
	protected void doSetFormInput(Object input) {

		// Always binds the app, even when a Configuration is given (any Container that is not an
		// AppDescriptor is cast to Configuration). It rebinds only if nothing is bound or the
		// bound container is neither the app nor inside it; for example, a second Configuration of
		// the same app keeps the current binding.
		if (input instanceof Container) {
			AppDescriptor app = (input instanceof AppDescriptor)
					? (AppDescriptor) input
					: ((Configuration) input).getApp();
			if ((container == null) || !EcoreUtil.isAncestor(app, container)) {
				setConfiguration(app);
			}
		}
	}

	/**
	 * Entry-point for binding our part to a new input (the build configuration
	 * being edited).
	 */
	public void setConfiguration(final Container config) {
		// Dropping the old registration first keeps listeners from piling up across rebindings.
		if (assetRefresh != null) {
			assetRefresh.unregister();
			assetRefresh = null;
		}

		// A null config clears a previous binding; the table input is reset below either way.
		if ((table != null) && (config != null)) {
			this.container = config;

			// Only a Configuration has an app to inherit assets from.
			this.hideInherited.setEnabled(container instanceof Configuration);

			// Reconciliation runs before listeners are registered; the table is refreshed anyway
			// when its input is set at the end.
			IUndoableOperation op = helper.reconcileAssets(container);
			if (op != null) {
				execute(op);
			}

			// The create operations only probe whether adding is possible; enable disposes them at
			// once.
			enable(addFileButton, helper.createAsset(container, false));
			enable(addFolderButton, helper.createAsset(container, true));

			// The first listener covers any Asset change except its container reference and
			// redraws just that row; the second covers the container's assets list and refreshes
			// the whole table.
			assetRefresh = NotificationBroker.on(container)
					.register(new Block<Notification>() {
						public void apply(final Notification input) {
							refresher.execute(new Runnable() {
								public void run() {
									EReference reference = Reflector.tryCast(input.getFeature(), EReference.class);
									// Changes to an asset's container reference are left to the
									// assets-list listener, which refreshes the whole table.
									if ((reference == null) || !reference.isContainer()) {
										table.update(input.getNotifier(), null);
									}
								}
							});
						}
					}, AppDescriptorPackage.Literals.ASSET)
					.add(new Block<Notification>() {
						public void apply(Notification input) {
							refresher.execute(new Runnable() {
								public void run() {
									table.refresh();
								}
							});
						}
					}, AppDescriptorPackage.Literals.CONTAINER__ASSETS)
				.register();
		} else if (container != null) {
			this.container = null;
			this.hideInherited.setEnabled(false);
			this.addFileButton.setEnabled(false);
			this.addFolderButton.setEnabled(false);
		}

		// Selection is kept across setInput; elements still present stay selected and are
		// revealed.
		ISelection sel = table.getSelection();
		table.setInput(container);
        table.setSelection(sel, true);
	}

	@Override
	public Predicate<? super ProblemKey> getProblemFilter() {
		// Only problems on Asset objects belong to this part.
		return select(AppDescriptorPackage.Literals.ASSET);
	}

	/**
	 * Assets selected.
	 */
	void assetsSelected(List<? extends Asset> assets) {
		this.selectedAssets = assets;
	
		// Disable the selection-based operations that we don't want to perform on inherited stuff.
		if (!assets.isEmpty() && !exists(assets, isInherited())) {
			enable(removeButton, helper.deleteAsset(assets.get(0)));
		} else {
			removeButton.setEnabled(false);
		}
	}

	/**
	 * Probe pattern: a non-null operation means the action is possible. It is disposed without
	 * ever being run.
	 */
	private void enable(Button b, IUndoableOperation op) {
		if (op != null) {
			b.setEnabled(true);
			op.dispose();
		} else {
			b.setEnabled(false);
		}
	}

	/**
	 * Resources dropped.
	 */
	void addResourceAssets(Iterable<? extends IResource> resources) {
		if (container != null) {
			for (IResource next : resources) {
				String path = pathResolver.deresolve(container, next.getLocation().toString());
				File ioFile = new File(next.getLocationURI());
	
				IOperationWithResult<? extends Asset> dropOp = helper.dropAsset(container, ioFile, path);
				if (dropOp != null) {
					addAsset(dropOp);
				}
			}
		}
	}

	/**
	 * Unlike resources, all dropped files go to the helper in one operation, which also does the
	 * path conversion.
	 */
	void addFileAssets(Iterable<? extends File> files) {
		if (container != null) {
			IOperationWithResult<Iterable<? extends Asset>> dropOp = helper.dropAssets(container, pathResolver, files);
			if (dropOp != null) {
				addAssets(dropOp);
			}
		}
	}

	/**
	 * Determines whether an asset is inherited from the app descriptor.
	 * 
	 * @param asset the asset to test
	 * @return whether it is inherited
	 */
	boolean isInherited(Asset asset) {
		if (asset.eContainer() == container) {
			// Assets in the build configuration are always editable
			return false;
		}
		
		return true;
	}
	
	/**
	 * Wraps isInherited(Asset) for use with exists().
	 */
	Predicate<Asset> isInherited() {
		return new Predicate<Asset>() {
			public boolean apply(Asset input) {
				return isInherited(input);
			}
		};
	}
	
	/**
	 * Asset add/remove/edit.
	 */
	void assetAction(Button b) {
		AssetActionKind action = FormFactory.tag(TAG_ACTION, b, AssetActionKind.class);
		switch (action) {
			case ADD_FILES:
			case ADD_FOLDERS: {
				IOperationWithResult<? extends Iterable<? extends Asset>> addOp = helper.createAssets(container, action == AssetActionKind.ADD_FOLDERS);
				addAssets(addOp);
				break;
			}
			case REMOVE: {
				IOperationWithResult<Collection<? extends Asset>> delOp = helper.deleteAssets(selectedAssets);
				removeAssets(delOp);
				break;
			}
			case EDIT: {
				IOperationWithResult<Boolean> editOp = helper.editAsset(selectedAssets.get(0));
				editAsset(editOp);
				break;
			}
			default:
				break;
		}
	}

	/* Operations */

	private void addAsset(IOperationWithResult<? extends Asset> op) {
		// openOperation returns the operation's result. closeOperation runs in finally, so the
		// operation is ended even if adding throws.
		Asset asset = openOperation(op);
		try {
			if (asset != null) {
				doAddAssets(singleton(asset));
			}
		} finally {
			closeOperation(true);
		}
	}

	private void addAssets(IOperationWithResult<? extends Iterable<? extends Asset>> op) {
		Iterable<? extends Asset> assets = openOperation(op);
		try {
			if (assets != null) {
				doAddAssets(assets);
			}
		} finally {
			closeOperation(true);
		}
	}

	/**
	 * An incoming asset whose source and target paths both equal those of an asset already in the
	 * container (nulls match each other) is not added; the existing one is used instead. Assets
	 * added earlier in the same batch are in the list, so duplicates within a batch collapse too.
	 * Only the container's own assets are checked.
	 */
	private void doAddAssets(Iterable<? extends Asset> assets) {
		Asset toSelect = null;

		for (Asset asset : assets) {
			// Don't duplicate entries
			Asset existing = null;
			for (Asset next : container.getAssets()) {
				if (Objects.equal(next.getSourcePath(), asset.getSourcePath()) && Objects.equal(next.getTargetPath(), asset.getTargetPath())) {
					existing = next;
					break;
				}
			}

			if (existing != null) {
				asset = existing;
			} else {
				container.getAssets().add(asset);
			}

			// Remember the last one to select it afterwards
			toSelect = asset;
		}

		// The last asset processed, new or existing, is selected and scrolled into view; an empty
		// batch leaves the table untouched.
		if (toSelect != null) {
			table.refresh();

			table.setSelection(new StructuredSelection(toSelect));
			table.reveal(toSelect);
		}
	}

	/**
	 * The collection the operation reports is removed from the container's list; assets not in it,
	 * such as inherited ones, are unaffected. The selection is cleared because the removed rows
	 * are gone.
	 */
	private void removeAssets(IOperationWithResult<Collection<? extends Asset>> op) {
		Collection<? extends Asset> removed = openOperation(op);
		try {
			if (!removed.isEmpty()) {
				container.getAssets().removeAll(removed);
				table.refresh();
				table.setSelection(StructuredSelection.EMPTY);
			}
		} finally {
			closeOperation(true);
		}
	}

	/**
	 * Refresh, reselection and closeOperation(true) happen only when the operation reports a
	 * change; otherwise it is closed with false.
	 */
	private void editAsset(IOperationWithResult<Boolean> op) {
		boolean modified = openOperation(op);
		if (modified) {
			try {
				table.refresh();
				table.setSelection(new StructuredSelection(selectedAssets.get(0)));
			} finally {
				closeOperation(true);
			}
		} else {
			closeOperation(false);
		}
	}

	/**
	 * Hide/show inherited assets.
	 */
	void toggleInherited(boolean hideInherited) {
		this.showInherited = !hideInherited;
		table.setInput(container);
	}

	boolean isShowingInherited() {
		return showInherited;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	public Object getAdapter(Class adapter) {
		Object result;

		if (adapter == ISelectionProvider.class) {
			result = table;
		} else {
			result = Platform.getAdapterManager().getAdapter(this, adapter);
		}

		return result;
	}

	/**
	 * The type and target-path edits follow a two-step protocol: canEdit* creates a helper
	 * operation bound to a supplier, disposing any earlier unused one, and set*Value puts the new
	 * value into the supplier and then runs that operation. If the value is unchanged, the pending
	 * operation stays until the next canEdit* disposes it.
	 */
	public class AssetEditingSupport extends TableEditingSupport.Dynamic {

		private ComboBoxViewerCellEditor typeEd;
		private MutableSupplier<BBTAssetType> typeSupplier = new MutableSupplier<BBTAssetType>();
		private IOperationWithResult<Boolean> setType;

		private TextCellEditor targetPathEd;
		private MutableSupplier<String> targetPathSupplier = new MutableSupplier<String>();
		private IOperationWithResult<Boolean> setTargetPath;

		private ComboBoxViewerCellEditor publicEd;

		AssetEditingSupport(TableViewer tableViewer) {
			super(tableViewer, COLUMNS);
		}

		/**
		 * The shared instance is reused only for the viewer it was built for.
		 */
		boolean supports(TableViewer tableViewer) {
			boolean result = false;

			if (getTableViewer() == tableViewer) {
				result = true;
			}

			return result;
		}

		/**
		 * Recreated on each edit because the offered types depend on the asset; the previous
		 * editor is disposed first.
		 */
		public CellEditor getTypeCellEditor(Asset asset) {
			if (typeEd != null) {
				typeEd.dispose();
			}

			typeEd = new ComboBoxViewerCellEditor(getTableViewer().getTable(), SWT.READ_ONLY);
			typeEd.setLabelProvider(DynamicLabelProvider.extrinsic(new AssetLabels()));
			typeEd.setContentProvider(new ArrayContentProvider());
			typeEd.setInput(helper.getApplicableAssetTypes(asset));

			return typeEd;
		}

		/**
		 * Inherited assets are read-only; otherwise the operation created here is kept, not
		 * disposed, for setTypeValue to run.
		 */
		public boolean canEditType(Asset asset) {
			boolean result = !isInherited(asset);
			if (result) {
				if (setType != null) {
					setType.dispose();
				}

				setType = helper.setAssetType(asset, typeSupplier);
				result = (setType != null);
			}

			return result;
		}

		public BBTAssetType getTypeValue(Asset asset) {
			return helper.getAssetType(asset);
		}

		public void setTypeValue(Asset asset, BBTAssetType value) {
			if (!Objects.equal(value, getTypeValue(asset))) {
				typeSupplier.set(value);

				// The field is cleared after the operation is opened, so a later canEditType will
				// not dispose it.
				boolean updated = openOperation(setType);
				setType = null;
				try {
					if (updated) {
						getTableViewer().update(asset, null);
					}
				} finally {
					closeOperation(true);
				}
			}
		}



		public CellEditor getTargetPathCellEditor(Asset asset) {
			// The text editor is the same for every asset, so it is created once and reused.
			if (targetPathEd == null) {
				targetPathEd = new TextCellEditor(getTableViewer().getTable());
			}
			return targetPathEd;
		}

		public boolean canEditTargetPath(Asset asset) {
			boolean result = !isInherited(asset);
			if (result) {
				if (setTargetPath != null) {
					setTargetPath.dispose();
				}

				setTargetPath = helper.setTargetPath(asset, targetPathSupplier);
				result = (setTargetPath != null);
			}

			return result;
		}

		public String getTargetPathValue(Asset asset) {
			return helper.getEditableTargetPath(asset);
		}

		public void setTargetPathValue(Asset asset, String value) {
			if (!Objects.equal(value, getTargetPathValue(asset))) {
				targetPathSupplier.set(value);

				// As with type edits, the field is cleared once the operation is opened.
				boolean updated = openOperation(setTargetPath);
				setTargetPath = null;
				try {
					if (updated) {
						getTableViewer().update(asset, null);
					}
				} finally {
					closeOperation(true);
				}
			}
		}



		public CellEditor getPublicCellEditor(Asset asset) {
			if (publicEd == null) {
				publicEd = new ComboBoxViewerCellEditor(getTableViewer().getTable(), SWT.READ_ONLY);
				publicEd.setLabelProvider(new LabelProvider());
				publicEd.setContentProvider(new ArrayContentProvider());
				// The choices are the strings "false" and "true"; setPublicValue parses them with
				// Boolean.valueOf, so any other text becomes false.
				publicEd.setInput(Arrays.asList(Boolean.FALSE.toString(), Boolean.TRUE.toString()));
			}

			return publicEd;
		}

		/**
		 * Unlike type and target path, this applies to inherited assets too, and setPublicValue
		 * writes to the model directly without a helper operation.
		 */
		public boolean canEditPublic(Asset asset) {
			// Any asset is editable w/r/t "public" property
			return true;
		}

		public String getPublicValue(Asset asset) {
			return Boolean.valueOf(asset.isPublic()).toString();
		}

		public void setPublicValue(Asset asset, String value) {
			asset.setPublic(Boolean.valueOf(value));
		}

	}

	/**
	 * Provider of labels for the assets table.
	 */
	public class AssetLabels {

		/**
		 * Gray marks inherited assets in the source, target and type columns; the public column
		 * has no color method.
		 */
		private Color disabledColor = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
		
		private final IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
		/**
		 * Last in the delegate chain, so some image is returned once the earlier providers return
		 * none.
		 */
		private final ILabelProvider backstopLabelProvider = new PlainFileLabelProvider();

		/**
		 * Built lazily on the first image request and cached until dispose, which also disposes
		 * each delegate.
		 */
		private Iterable<? extends ILabelProvider> delegates;

		AssetLabels() {
			super();
		}

		public void dispose() {
			if (this.delegates != null) {
				for (ILabelProvider next : this.delegates) {
					next.dispose();
				}

				this.delegates = null;
			}
		}

		/**
		 * Obtains the label providers, that may have been contributed by Xtension-point
		 * implementations of {@link IAssetsUIHelper}, that delegate label calculations
		 * to more specialized providers.
		 * 
		 * @return the delegate label providers for the various kinds of assets that I render
		 */
		private Iterable<? extends ILabelProvider> getDelegates() {
			// Order sets priority: label providers from the helper (if it is an IAssetsUIHelper),
			// then the workbench provider, then the plain-file backstop.
			if (this.delegates == null) {
				ImmutableList.Builder<ILabelProvider> list = ImmutableList.builder();

				IAssetsUIHelper ui = Reflector.tryCast(helper, IAssetsUIHelper.class);
				if (ui != null) {
					list.addAll(ui.getAssetLabelProviders());
				}

				list.add(new WorkbenchLabelProvider());
				list.add(this.backstopLabelProvider);

				this.delegates = list.build();
			}

			return this.delegates;
		}

		public String getText(BBTAssetType assetType) {
			return assetType.getDisplayName();
		}

		public String getSourcePathText(Asset asset) {
			return (asset.getSourcePath() == null) ? "" : asset.getSourcePath();  //$NON-NLS-1$
		}

		public Image getSourcePathImage(Asset asset) {
			Image result = null;

			// A blank path has no location to look up; the backstop shows a generic file icon for
			// it.
			if (StringUtil.isBlank(asset.getSourcePath())) {
				result = this.backstopLabelProvider.getImage(asset);
			} else {
				// Resolved against the asset's own container, so inherited assets resolve relative
				// to the app. The location is tried as a workspace file, then as a workspace
				// container, and finally as a plain java.io.File.
				IPath path = new Path(pathResolver.resolve(asset.getContainer(), asset.getSourcePath()));
				IFile file = wsRoot.getFileForLocation(path);

				Object element;
				if ((file != null) && file.exists()) {
					element = file;
				} else {
					//	Might be a container
					IContainer container = wsRoot.getContainerForLocation(path);
					if ((container != null) && container.exists()) {
						element = container;
					} else {
						// Not in the workspace: pass a plain file, our own label provider
						// is the fallback
						element = path.toFile();
					}
				}

				// Stops at the first delegate that returns a non-null image.
				for (Iterator<? extends ILabelProvider> iter = getDelegates().iterator(); (result == null) && iter.hasNext();) {
					result = iter.next().getImage(element);
				}
			}

			return result;
		}

		public String getTargetPathText(Asset asset) {
			return (asset.getTargetPath() == null) ? "" : asset.getTargetPath(); //$NON-NLS-1$
		}
		
		public String getTypeText(Asset asset) {
			BBTAssetType type = helper.getAssetType(asset);
			// A type the helper cannot determine shows as an empty cell.
			return (type == null) ? "" : type.getDisplayName(); //$NON-NLS-1$
		}
		
		public String getPublicText(Asset asset) {
			return Boolean.valueOf(asset.isPublic()).toString();
		}
		
		public Color getSourcePathColor(Asset asset) {
			return isInherited(asset)? disabledColor : null;
		}
		
		public Color getTargetPathColor(Asset asset) {
			return isInherited(asset)? disabledColor : null;
		}
		
		public Color getTypeColor(Asset asset) {
			return isInherited(asset)? disabledColor : null;
		}
	}
	
	/**
	 * Content provider for the assets table.
	 */
	public class AssetsContentProvider
			implements IStructuredContentProvider, ITableEditingSupportProvider {
		
		private AssetEditingSupport editingSupport;
		
		public AssetsContentProvider() {
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
		 */
		public void dispose() {
			// Nothing to do
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Nothing to do
		}
		
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		public Object[] getElements(Object inputElement) {
			Object[] result;
			
			// Any input that is not a Container, including null, gives an empty table. A
			// Configuration showing inherited assets lists the app's assets first, then its own:
			// with app [A, B] and config [C] the rows are [A, B, C].
			Container container = (inputElement instanceof Container)? (Container) inputElement : null;
			if (container == null) {
				result = new Object[0];
			} else if ((container instanceof Configuration) && isShowingInherited()) {
				// Also include the app-wide assets
				Configuration config = (Configuration) container;
				Iterable<? extends Asset> all = concat(config.getApp().getAssets(), config.getAssets());
				result = Iterables.toArray(all, Object.class);
			} else {
				result = container.getAssets().toArray();
			}
			
			return result;
		}

		/* (non-Javadoc)
		 * @see com.alrarix.tools.utils.ui.jface.ITableEditingSupportProvider#createEditingSupport(org.eclipse.jface.viewers.TableViewer, int)
		 */
		public EditingSupport createEditingSupport(TableViewer tableViewer,
				int columnIndex) {

			// Column 0 (source path) gets no editing support, so it cannot be edited in place.
			EditingSupport result = null;

			switch (columnIndex) {
				case COL_TYPE:
				case COL_TARGET_PATH:
				case COL_PUBLIC:
					// One editing support is shared per table viewer
					result = getEditingSupport(tableViewer).forColumn(columnIndex);
					break;
				default:
					break;
			}
			
			return result;
		}

		/**
		 * A new instance replaces the cached one when a different viewer asks.
		 */
		private AssetEditingSupport getEditingSupport(TableViewer tableViewer) {
			if ((editingSupport != null) && !editingSupport.supports(tableViewer)) {
				editingSupport = null;
			}

			if (editingSupport == null) {
				editingSupport = new AssetEditingSupport(tableViewer);
			}

			return editingSupport;
		}

	}

	private static class PlainFileLabelProvider extends LabelProvider {
		private final ISharedImages images = PlatformUI.getWorkbench().getSharedImages();

		PlainFileLabelProvider() {
			super();
		}

		@Override
		public Image getImage(Object element) {
			// A folder icon is used for an IFolder or a File that is an existing directory;
			// everything else, including paths that do not exist, gets the file icon.
			return (!(element instanceof IFolder) && (!(element instanceof File) || !((File) element).isDirectory()))
					? this.images.getImage(ISharedImages.IMG_OBJ_FILE)
					: this.images.getImage(ISharedImages.IMG_OBJ_FOLDER);
		}

	}
}
