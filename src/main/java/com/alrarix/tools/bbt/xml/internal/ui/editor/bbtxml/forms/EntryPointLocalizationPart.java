/*
 * Edits an application descriptor's localized name, description, icon list and splash-screen list
 * for one language at a time, where "*" selects the default values. A new AppDescriptor input is
 * stored and passed through setLanguage, which refreshes every widget inside runUIUpdate and
 * re-registers one notification listener on the model. Model notifications are queued onto a UI
 * executor that updates table rows and re-runs the per-device checks. Table rows are LocalizedItem
 * wrappers whose paths resolve through imagePathResolver, which only setPathResolver assigns. When
 * the SDK reports devices, IconSupport and SplashScreenSupport dialogs compare image sizes against
 * each device and put a warning decoration on their links.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.EntryPoint;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.ImageList;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;
import com.alrarix.tools.bbt.appdescriptor.impl.LocalTextImpl;
import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.alrarix.tools.bbt.core.device.IDeviceDescriptorProvider;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.internal.core.utils.Adaptables;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.core.model.AssetBasedPathResolver;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.core.model.PathResolvers;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemDecorator;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation.ProblemManager.ProblemKey;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory.TableConfiguration;
import com.alrarix.tools.bbt.xml.ui.sdk.IAssetsHelper;
import com.alrarix.tools.ide.emf.edit.util.EditRecorder;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker;
import com.alrarix.tools.ide.emf.edit.util.NotificationBroker.Registration;
import com.alrarix.tools.swt.FileDropSupport;
import com.alrarix.tools.utils.Reflector;
import com.alrarix.tools.utils.StringUtil;
import com.alrarix.tools.utils.collect.Block;
import com.alrarix.tools.utils.collect.Blocks;
import com.alrarix.tools.utils.ui.controls.ImageWell;
import com.alrarix.tools.utils.ui.core.UIExecutors;
import com.alrarix.tools.utils.ui.jface.DynamicTableLabelProvider;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executor;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class EntryPointLocalizationPart extends BBTSectionPart {

	private static final String[] COLUMNS = {
		"sourcePath", "size" //$NON-NLS-1$ //$NON-NLS-2$
	};

	private static final String[] HEADINGS = {
		Messages.EntryPointLocalizationPart_path,
		Messages.EntryPointLocalizationPart_size
	};

	/**
	 * Side length in pixels of the square thumbnails that LocalizedItem.getIcon draws for table
	 * rows.
	 */
	private static final int ICON_SIZE = 16;

	/**
	 * FormFactory tags link controls in both directions. TAG_TARGET goes from a button to its
	 * image well or table, TAG_TABLE from a well's control to its table, and TAG_ADD/TAG_REMOVE
	 * from a table's control to its buttons.
	 */
	private static final String TAG_TARGET = "target"; //$NON-NLS-1$

	private static final String TAG_ADD = "add"; //$NON-NLS-1$

	private static final String TAG_REMOVE = "remove"; //$NON-NLS-1$

	private static final String TAG_TABLE = "table"; //$NON-NLS-1$

	/**
	 * Read once when the class loads, so the workbench has to be running by then.
	 */
	private static final ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();

	/**
	 * Thumbnails keyed by resolved path, filled by LocalizedItem.getIcon and read by DeviceLabels.
	 * The registry owns the images and is disposed in dispose().
	 */
	private ImageRegistry imageCache = new ImageRegistry();

	/**
	 * Full-image bounds keyed by resolved path, filled only by LocalizedItem.getImage. Nothing
	 * removes entries, so a size stays cached for the life of the part even if the file changes.
	 */
	private Map<String, Rectangle> sizeCache = Maps.newHashMap();

	private Text name;

	private Text description;

	private TableViewer iconTable;

	private TableViewer splashScreenTable;

	private ImageWell icon;

	private ImageWell splashScreen;

	private IconSupport iconSupport;

	private SplashScreenSupport splashScreenSupport;

	private final IAssetsHelper assetsHelper;

	private final IPathResolver assetResolver;

	/**
	 * Used by addImageAsset to turn a dropped file's path into the asset source path.
	 */
	private IPathResolver pathResolver;

	/**
	 * pathResolver composed with assetResolver. Every displayed path goes through it, so it must
	 * be set before any non-null path is resolved.
	 */
	private IPathResolver imagePathResolver;

	private AppDescriptor app;

	/**
	 * "*" means the default values. Null means no language, and the update methods then clear and
	 * disable their widgets.
	 */
	private String currentLanguage = "*"; //$NON-NLS-1$

	private IAdapterFactory localizedItemAdapterFactory;

	/**
	 * Stays null when the SDK does not adapt to IDeviceDescriptorProvider, which hides both size
	 * links.
	 */
	private Collection<? extends IDeviceDescriptor> devices;

	private final ResourceManager sharedResources;

	/**
	 * Current listener registration on app. configureSupport replaces it, and dispose unregisters
	 * it.
	 */
	private Registration supportRefresh;

	/**
	 * Runs queued refreshes asynchronously against the icon table's control. Notification blocks
	 * use it so widget work does not run inside the model notification.
	 */
	private Executor supportRefresher;

	/**
	 * Last known old value of the app name. It is used when a name notification carries no old
	 * string, so entry points that still show the previous name can be renamed.
	 */
	private String oldStrVal;

	public EntryPointLocalizationPart(FormFactory factory,
			IAssetsHelper assetsHelper, ResourceManager sharedResources,
			Supplier<IBlackBerryTabletSDKDescriptor> sdk) {
		super(factory.section(Messages.EntryPointLocalizationPart_title, 2, 0));

		this.assetsHelper = assetsHelper;
		this.sharedResources = sharedResources;
		// The supplier reads the field app at resolve time, so this resolver follows later form
		// input without being rebuilt.
		this.assetResolver = new AssetBasedPathResolver(
			new Supplier<AppDescriptor>() {
				@Override
				public AppDescriptor get() {
					return app;
				}
			});

		// The SDK descriptor is adapted on demand. A null provider leaves devices null.
		IDeviceDescriptorProvider provider = Adaptables.adapt(
				(IAdaptable) sdk.get(), IDeviceDescriptorProvider.class);
		if (provider != null) {
			devices = provider.getDevices();
		}

		factory.spacing(SWT.DEFAULT, 15);
		factory.label(Messages.GeneralPage_name);
		// The callback is looked up by the method name "textChanged" and receives the feature and
		// the new String. Changing that method's signature breaks the binding.
		name = FormFactory.bind(FormFactory.tooltip(factory.text(), Messages.EntryPointLocalizationPart_nameTip),
				FormFactory.callback(this, "textChanged", AppDescriptorPackage.Literals.BASE_CONTAINER__APP_NAME, String.class)); //$NON-NLS-1$

		//app desc
		FormFactory.valign(SWT.TOP, factory.label(Messages.PermissionsPart_desc));
		description = FormFactory.bind(FormFactory.tooltip(factory.textArea(false),
				Messages.EntryPointLocalizationPart_descTip),
			FormFactory.callback(this, "textChanged", AppDescriptorPackage.Literals.CONTAINER__APP_DESCRIPTION, String.class)); //$NON-NLS-1$

		// Both the icon and splash-screen buttons share these two callbacks. Each one finds its
		// own well or table through TAG_TARGET on the clicked button.
		Block<Button> add = FormFactory.callback(this, "addImage", Button.class); //$NON-NLS-1$
		Block<Button> remove = FormFactory.callback(this, "removeImage", Button.class); //$NON-NLS-1$

		//icons
		FormFactory.hfill(FormFactory.span(2, FormFactory.noMargins(factory.composite(2))));
		FormFactory.halign(SWT.LEFT, factory.label(Messages.EntryPointLocalizationPart_icon_label));
		Link iconSupportLink = FormFactory.halign(SWT.RIGHT, factory.link("<a>" + Messages.EntryPointLocalizationPart_deviceIconSizes + "</a>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		iconSupportLink.setVisible(devices != null && devices.size() > 0);

		FormFactory.fill(true, true, FormFactory.span(2, FormFactory.noMargins(factory.composite(2))));
		TableConfiguration tableConfig = TableConfiguration.create().columns(2).style(SWT.MULTI).contents(new IconsContentProvider()).labels(
			DynamicTableLabelProvider.extrinsic(COLUMNS, HEADINGS, new ImageLabels(), true));
		iconTable = factory.table(tableConfig);

		// Dropped workspace resources and plain files are sent to addResourceIcons and
		// addFileIcons by method name.
		FileDropSupport drop = new FileDropSupport(iconTable.getControl());
		drop.onMultiResourcesDrop(this, "addResourceIcons"); //$NON-NLS-1$
		drop.onMultiFilesDrop(this, "addFileIcons"); //$NON-NLS-1$

		FormFactory.valign(SWT.TOP, FormFactory.fill(false, false, FormFactory.noMargins(factory.composite(1))));

		Button addBtn = FormFactory.bind(FormFactory.hfill(factory.button(Messages.EntryPointLocalizationPart_add)), add);
		Button removeBtn = FormFactory.bind(FormFactory.hfill(factory.button(Messages.EntryPointLocalizationPart_remove)), remove);

		icon = createImageWell(factory, ImageKind.ICON, sharedResources);

		FormFactory.tooltip(icon.getControl(), Messages.EntryPointLocalizationPart_iconTip);
		FormFactory.tooltip(iconTable, Messages.EntryPointLocalizationPart_iconTip);

		// The add button reaches the well and the remove button reaches the table. The reverse
		// tags let the update methods and imageSelected find the buttons and the table from a
		// table or well control.
		FormFactory.tag(TAG_TARGET, icon, addBtn);
		FormFactory.tag(TAG_TARGET, iconTable, removeBtn);

		FormFactory.tag(TAG_TABLE, iconTable, icon.getControl());
		FormFactory.tag(TAG_ADD, addBtn, iconTable.getControl());
		FormFactory.tag(TAG_REMOVE, removeBtn, iconTable.getControl());

		// One done() for each composite opened for this block, so the splash-screen block starts
		// back at section level.
		factory.done();
		factory.done();
		factory.done();

		// The well is fixed into the callback, so imageSelected knows which preview to update for
		// this table's selection.
		Block<List<? extends LocalizedItem>> iconSelectionCallback = FormFactory.callback(this, "imageSelected", icon, List.class); //$NON-NLS-1$
		FormFactory.bindMultiSelection(iconTable, iconSelectionCallback);

		//splashscreens
		FormFactory.hfill(FormFactory.span(2, FormFactory.noMargins(factory.composite(2))));
		FormFactory.halign(SWT.LEFT, factory.label("Splash Screens:")); //$NON-NLS-1$
		Link splashScreenSupportLink = FormFactory.halign(SWT.RIGHT, factory.link("<a>" + Messages.EntryPointLocalizationPart_deviceSplashScreenSizes + "</a>")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		splashScreenSupportLink.setVisible(devices != null && devices.size() > 0);

		FormFactory.fill(true, true, FormFactory.span(2, FormFactory.noMargins(factory.composite(2))));
		tableConfig = TableConfiguration.create().columns(2).style(SWT.MULTI).contents(new SplashScreensContentProvider()).labels(
			DynamicTableLabelProvider.extrinsic(COLUMNS, HEADINGS, new ImageLabels(), true));
		splashScreenTable = factory.table(tableConfig);

		drop = new FileDropSupport(splashScreenTable.getControl());
		drop.onMultiResourcesDrop(this, "addResourceSplashScreens"); //$NON-NLS-1$
		drop.onMultiFilesDrop(this, "addFileSplashScreens"); //$NON-NLS-1$

		FormFactory.valign(SWT.TOP, FormFactory.fill(false, false, FormFactory.noMargins(factory.composite(1))));

		addBtn = FormFactory.bind(FormFactory.hfill(factory.button(Messages.EntryPointLocalizationPart_add)), add);
		removeBtn = FormFactory.bind(FormFactory.hfill(factory.button(Messages.EntryPointLocalizationPart_remove)), remove);

		splashScreen = createImageWell(factory, ImageKind.SPLASHSCREEN, sharedResources);

		FormFactory.tooltip(splashScreen.getControl(), Messages.EntryPointLocalizationPart_splashScreenTip);
		FormFactory.tooltip(splashScreenTable, Messages.EntryPointLocalizationPart_splashScreenTip);

		FormFactory.tag(TAG_TARGET, splashScreen, addBtn);
		FormFactory.tag(TAG_TARGET, splashScreenTable, removeBtn);

		FormFactory.tag(TAG_TABLE, splashScreenTable, splashScreen.getControl());
		FormFactory.tag(TAG_ADD, addBtn, splashScreenTable.getControl());
		FormFactory.tag(TAG_REMOVE, removeBtn, splashScreenTable.getControl());

		factory.done();
		factory.done();
		factory.done();

		Block<List<? extends LocalizedItem>> splashScreenSelectionCallback = FormFactory.callback(this, "imageSelected", splashScreen, List.class); //$NON-NLS-1$
		FormFactory.bindMultiSelection(splashScreenTable, splashScreenSelectionCallback);

		// Without devices the support objects stay null, and every later use checks for that.
		if (devices != null && !devices.isEmpty()) {
			this.iconSupport = new IconSupport(iconSupportLink.getShell(), iconSupportLink);
			this.splashScreenSupport = new SplashScreenSupport(splashScreenSupportLink.getShell(), splashScreenSupportLink);
		} else {
			iconSupportLink.setVisible(false);
			splashScreenSupportLink.setVisible(false);
		}
		// Created last, once iconTable exists, because the executor is bound to its control.
		supportRefresher = UIExecutors.async(iconTable.getControl());
	}

	/**
	 * The well is 6 pixels larger than the kind's size (96x96 for both current kinds). Image
	 * changes call imageChanged with the kind and the chosen IPath.
	 */
	private ImageWell createImageWell(FormFactory factory, ImageKind kind, ResourceManager sharedResources) {
		ImageWell result = FormFactory.bind(
			factory.imageWell(kind.getWidth() + 6, kind.getHeight() + 6, kind.isPreserveAspectRatio(), kind.getScaleTo()),
			FormFactory.callback(this, "imageChanged", kind, IPath.class)); //$NON-NLS-1$
		result.setSharedImages(sharedResources);
		result.setPlaceholder(BBTXMLUIPlugin.getNoImageImageDescriptor());
		result.setErrorHandler(Blocks.pass());

		return result;
	}

	@Override
	public void dispose() {
		// Disposes every cached thumbnail and detaches the model listener before the base part is
		// disposed.
		imageCache.dispose();
		if (supportRefresh != null) {
			supportRefresh.unregister();
			supportRefresh = null;
		}

		super.dispose();
	}

	public void setPathResolver(IPathResolver resolver) {
		this.pathResolver = resolver;
		// Assets are tried after the given resolver. Both resolvers are kept because addImageAsset
		// needs the unchained one.
		this.imagePathResolver = PathResolvers.compose(resolver, assetResolver);
	}

	@Override
	protected void doSetFormInput(Object input) {
		// The adapter factory is added to the problem decorator only once, on the first
		// AppDescriptor input, and removed again when the input stops being one.
		if (input instanceof AppDescriptor) {
			if (localizedItemAdapterFactory == null) {
				localizedItemAdapterFactory = createLocalizedItemAdapterFactory();
				getProblemDecorator().addAdapterFactory(localizedItemAdapterFactory);
			}

			app = (AppDescriptor) input;

			// Reusing the current language refreshes the widgets for the new app and moves the
			// listener registration onto it.
			setLanguage(currentLanguage);
		} else {
			if (localizedItemAdapterFactory != null) {
				getProblemDecorator().removeAdapterFactory(localizedItemAdapterFactory);
				localizedItemAdapterFactory = null;
			}

			app = null;

			// With no app, each update method takes its branch that clears and disables its
			// widgets.
			updateNameAndDescription();
			updateIconTable();
			updateSplashScreenTable();
			updateImageWells();
		}
	}

	@Override
	public Predicate<? super ProblemKey> getProblemFilter() {
		// Accepts problems on any Localized or LocalText object, and also problems on the app-name
		// feature itself.
		return Predicates.or(select(AppDescriptorPackage.Literals.LOCALIZED),
				select(AppDescriptorPackage.Literals.LOCAL_TEXT),
				select(AppDescriptorPackage.Literals.BASE_CONTAINER__APP_NAME));
	}

	@Override
	public void presentProblems(ProblemManager manager, Iterable<? extends ProblemKey> problems) {

		// A problem on the app-name feature goes straight to the name field. Any other problem
		// climbs the containment chain from its object to the nearest Localized, then chooses a
		// field from where that Localized sits.
		for (ProblemKey next : problems) {
			if (next.getFeature() == AppDescriptorPackage.Literals.BASE_CONTAINER__APP_NAME) {
				addMessages(manager, next, name);
			} else {
				Localized localizedAncestor = null;
				for (EObject object = next.getObject();
						(localizedAncestor == null) && (object != null);
						object = object.eContainer()) {
					localizedAncestor = Reflector.tryCast(object, Localized.class);
				}

				// A Localized with no container has no containment feature to switch on, so its
				// problem is skipped.
				if ((localizedAncestor != null) && (localizedAncestor.eContainer() != null)) {
					// Classifier and feature IDs as generated in AppDescriptorPackage
					switch (localizedAncestor.eContainmentFeature().getEContainingClass().getClassifierID()) {
					case AppDescriptorPackage.CONTAINER:
						switch (localizedAncestor.eContainmentFeature().getFeatureID()) {
						case AppDescriptorPackage.BASE_CONTAINER__APP_NAME:
							addMessages(manager, next, name);
							break;
						case 4:
							// TODO: put the message somewhere sensible
							addMessages(manager, next, null);
							break;
						case AppDescriptorPackage.CONTAINER__APP_DESCRIPTION:
							addMessages(manager, next, description);
							break;
						default:
							break;
						}
						break;
					// Problems on images inside an image list are reported with no control
					// attached.
					case AppDescriptorPackage.IMAGE_LIST:
						// TODO: put the message somewhere sensible
						addMessages(manager, next, null);
						break;
					default:
						break;
					}
				}
			}
		}
	}

	void setLanguage(String language) {
		// Stored first, because the queued update and the item and label code all read the field.
		currentLanguage = language;

		if (app != null) {
			runUIUpdate(new Runnable() {
				@Override
				public void run() {
					updateNameAndDescription();
					updateIconTable();
					updateSplashScreenTable();
					updateImageWells();
				}
			});
		}

		// Runs even with no app, in which case it only drops the previous registration.
		configureSupport();
	}

	private void configureSupport() {
		// Only one registration exists at a time. The old one is dropped before a new one is
		// built.
		if (supportRefresh != null) {
			supportRefresh.unregister();
			supportRefresh = null;
		}

		if (app != null) {
			// Blocks are attached by model type or feature and take effect only when register()
			// runs at the end.
			supportRefresh = NotificationBroker.on(app).register(new Block<Notification>() {
					@Override
					public void apply(final Notification input) {

						final Localized localized = Reflector.tryCast(input.getNotifier(), Localized.class);

						if (localized != null) {
							// The branch depends on where the changed Localized sits. Items in an
							// icon list or on the icon-list feature update the icon table,
							// splash-screen items update the splash table, and anything else such
							// as the app name goes to the last branch.
							if (localized.eContainer() instanceof IconList || localized.eContainingFeature() == AppDescriptorPackage.Literals.BASE_CONTAINER__ICON_LIST) {
								supportRefresher.execute(new Runnable() {
									@Override
									public void run() {
										EReference reference = Reflector.tryCast(input.getFeature(), EReference.class);
										// Notifications about a container-side reference do not
										// change what a row shows, so the row update is skipped.
										// The device check still runs.
										if (reference == null || !reference.isContainer()) {
											iconTable.update(localizedToItem(localized), null);
										}
										if (iconSupport != null) {
											iconSupport.validate();
										}
									}
								});
							} else if (localized.eContainer() instanceof SplashScreenList || localized.eContainingFeature() == AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN) {
								supportRefresher.execute(new Runnable() {
									@Override
									public void run() {
										EReference reference = Reflector.tryCast(input.getFeature(), EReference.class);
										if (reference == null || !reference.isContainer()) {
											LocalizedItem item = localizedToItem(localized);
											// A null item means no row could be built, so the
											// whole table is refreshed instead.
											if (item != null) {
												splashScreenTable.update(item, null);
											} else {
												splashScreenTable.refresh();
											}
										}
										if (iconSupport != null) {
											splashScreenSupport.validate();
										}
									}
								});
							} else {
								supportRefresher.execute(new Runnable() {
									@Override
									public void run() {
										EReference reference = Reflector.tryCast(input.getFeature(), EReference.class);
										if (reference == null || !reference.isContainer()) {
											LocalizedItem item = localizedToItem(localized);
											if (item != null) {
												final Localized loc = item.getLocalized();
												// When the app's name changes, every entry point
												// whose default name equals the old name takes the
												// new one. For example, renaming "Foo" to "Bar" also
												// renames entry points still named "Foo".
												if (loc != null && loc.equals(app.getAppName())) {
													String oldv  = input.getOldStringValue();
													// Some notifications carry no old string, so the
													// last value seen is used and kept up to date.
													if (oldv == null) {
														oldv = oldStrVal;
													}
													if (oldv != null) {
														oldStrVal = oldv;
													}
													for (EntryPoint ep : app.getEntryPoints()) {
														if (oldv != null && oldv.equals(ep.getAppName().getDefaultValue())) {
															ep.getAppName().setDefaultValue(input.getNewStringValue());
														}
													}
												} else {
													// While the app has no name object, the old string
													// is recorded so a later rename can still find
													// matching entry points.
													if (app.getAppName() == null) {
														oldStrVal = input.getOldStringValue();
													}
												}
												iconTable.update(item, null);
											} else {
												iconTable.refresh();
											}
										}
										if (iconSupport != null) {
											iconSupport.validate();
										}

									}
								});
							}
						}
					}

				}, AppDescriptorPackage.Literals.LOCALIZED)
				.add(new Block<Notification>() {
					// Any change to an icon list rebuilds the rows, because images may have been
					// added or removed.
					@Override
					public void apply(Notification input) {
						supportRefresher.execute(new Runnable() {
							@Override
							public void run() {
								iconTable.refresh();
							}
						});
					}
				}, AppDescriptorPackage.Literals.ICON_LIST)
				.add(new Block<Notification>() {
					@Override
					public void apply(Notification input) {
						supportRefresher.execute(new Runnable() {
							@Override
							public void run() {
								splashScreenTable.refresh();
							}
						});
					}
				}, AppDescriptorPackage.Literals.SPLASH_SCREEN_LIST);

			// These blocks exist only when both dialogs do. Orientation and auto-orient changes
			// re-run the splash check because they decide which orientations SplashScreenSupport
			// requires.
			if (iconSupport != null && splashScreenSupport != null) {
				final Block<Notification> splashScreenBlock = new Block<Notification>() {
					@Override
					public void apply(Notification input) {
						supportRefresher.execute(new Runnable() {
							@Override
							public void run() {
								splashScreenSupport.validate();
							}
						});
					}
				};
				Block<Notification> iconBlock = new Block<Notification>() {
					@Override
					public void apply(Notification input) {
						supportRefresher.execute(new Runnable() {
							@Override
							public void run() {
								iconSupport.validate();
							}
						});
					}
				};
				supportRefresh.add(iconBlock, AppDescriptorPackage.Literals.ICON_LIST)
				.add(splashScreenBlock, AppDescriptorPackage.Literals.SPLASH_SCREEN_LIST)
				.add(splashScreenBlock, AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN)
				.add(splashScreenBlock, AppDescriptorPackage.Literals.INITIAL_WINDOW__ORIENTATION)
				.add(splashScreenBlock, AppDescriptorPackage.Literals.INITIAL_WINDOW__AUTO_ORIENTS);
			}

			// Must come after all add calls, so every block above is active.
			supportRefresh.register();
		}
	}

	private void updateIconTable() {
		if (currentLanguage == null || app == null) {
			iconTable.setInput(null);
			iconTable.getTable().setEnabled(false);

			FormFactory.tag(TAG_ADD, iconTable.getControl(), Button.class).setEnabled(false);
			FormFactory.tag(TAG_REMOVE, iconTable.getControl(), Button.class).setEnabled(false);
		} else if (iconTable != null && app != null) {
			// The selection is captured before setInput so it can be restored afterwards. The
			// remove button is enabled only when something was selected.
			ISelection sel = iconTable.getSelection();

			iconTable.setInput(app);
			iconTable.getTable().setEnabled(true);

			FormFactory.tag(TAG_ADD, iconTable.getControl(), Button.class).setEnabled(true);
			FormFactory.tag(TAG_REMOVE, iconTable.getControl(), Button.class).setEnabled(!sel.isEmpty());

			// Restoring the selection also fires the table's selection binding, which refreshes
			// the preview well.
			iconTable.setSelection(sel, true);
			if (iconSupport != null) {
				iconSupport.validate();
			}
		}
	}

	private void updateSplashScreenTable() {
		if (currentLanguage == null || app == null) {
			splashScreenTable.setInput(null);
			splashScreenTable.getTable().setEnabled(false);

			FormFactory.tag(TAG_ADD, splashScreenTable.getControl(), Button.class).setEnabled(false);
			FormFactory.tag(TAG_REMOVE, splashScreenTable.getControl(), Button.class).setEnabled(false);
		} else if (splashScreenTable != null && app != null) {
			// Same flow as updateIconTable, applied to the splash-screen table and its dialog.
			ISelection sel = splashScreenTable.getSelection();

			splashScreenTable.setInput(app);
			splashScreenTable.getTable().setEnabled(true);

			FormFactory.tag(TAG_ADD, splashScreenTable.getControl(), Button.class).setEnabled(true);
			FormFactory.tag(TAG_REMOVE, splashScreenTable.getControl(), Button.class).setEnabled(!sel.isEmpty());

			splashScreenTable.setSelection(sel, true);
			if (splashScreenSupport != null) {
				splashScreenSupport.validate();
			}
		}
	}

	private void updateNameAndDescription() {
		if (currentLanguage == null || app == null) {
			name.setText(""); //$NON-NLS-1$
			name.setEnabled(false);

			description.setText(""); //$NON-NLS-1$
			description.setEnabled(false);
		} else {
			name.setEnabled(true);
			// Shows the value for the current language, or the default when "*" is selected. A
			// missing value is passed through StringUtil.safeBlank before it is shown.
			name.setText(StringUtil.safeBlank(getLocalizedValue(app.getAppName())));

			description.setEnabled(true);
			description.setText(StringUtil.safeBlank(getLocalizedValue(app.getAppDescription())));
		}
	}

	private void updateImageWells() {
		if (currentLanguage == null || app == null) {
			icon.setImage(null);
			icon.setEnabled(false);

			splashScreen.setImage(null);
			splashScreen.setEnabled(false);
		} else {
			icon.setEnabled(true);
			// The preview follows the first selected row's path. With nothing selected the path is
			// null and the well is cleared.
			updateImageWell(icon, iconTable.getSelection().isEmpty() ? null :
				((LocalizedItem) ((IStructuredSelection) iconTable.getSelection()).getFirstElement()).getPath());

			splashScreen.setEnabled(true);
			updateImageWell(splashScreen, splashScreenTable.getSelection().isEmpty() ? null :
				((LocalizedItem) ((IStructuredSelection) splashScreenTable.getSelection()).getFirstElement()).getPath());
		}
	}

	private void updateImageWell(ImageWell imageWell, String pathStr) {
		// A null path, or one the resolver cannot map, clears the well instead of pointing it at a
		// file.
		String path = resolvePath(pathStr);
		imageWell.setImage(path == null ? null : new File(path));
	}

	void updateRemoveButton(TableViewer table) {
		// The button is found through the TAG_REMOVE tag on the table's control.
		Button removeBtn = FormFactory.tag(TAG_REMOVE, table.getControl(), Button.class);
		removeBtn.setEnabled(!table.getSelection().isEmpty());
	}

	private boolean isDefaultLanguage() {
		return "*".equals(currentLanguage); //$NON-NLS-1$
	}

	private String currentLanguage() {
		// Model calls take null for the default language, so "*" is mapped to null here. For
		// example, getSplashScreens(null) lists the default splash screens.
		return isDefaultLanguage() ? null : currentLanguage;
	}

	void textChanged(EReference property, String text) {
		// Skipped while the UI is being filled, so programmatic setText calls are not written back
		// into the model.
		if ((app != null) && !isUpdatingUI()) {
			// A missing Localized for the feature is created from the reference's type before it
			// is set.
			if (app.eGet(property) == null) {
				app.eSet(property, AppDescriptorFactory.eINSTANCE.create(property.getEReferenceType()));
			}

			Localized localized = (Localized) app.eGet(property);
			// Surrounding spaces are trimmed before StringUtil.preferNull, so "  My App " is
			// stored as "My App".
			setLocalizedValue(localized, StringUtil.preferNull(text.trim()));
		}
	}

	void addImage(Button source) {
		// The image well comes from TAG_TARGET on the clicked add button.
		ImageWell image = FormFactory.tag(TAG_TARGET, source, ImageWell.class);

		if (assetsHelper != null) {
			IOperationWithResult<? extends Asset> op = assetsHelper.createAsset(app, false);
			if (op != null) {
				// The operation opened here is always closed in the finally block, and it is
				// committed only when an asset was produced.
				Asset newAsset = openOperation(Messages.EntryPointLocalizationPart_setImageOp, op);
				try {
					if (newAsset != null) {
						// The asset is added only when the helper has not already put it in the
						// app's list.
						if (!app.getAssets().contains(newAsset)) {
							app.getAssets().add(newAsset);
						}
						String path = resolvePath(newAsset.getSourcePath());
						image.setImage(path == null ? null : new File(path));
					}
				} finally {
					closeOperation(newAsset != null);
				}
			}
		}
	}

	void removeImage(Button source) {
		if (app != null) {
			// The begin/end trigger calls bracket every model change in this loop, and endTriggers
			// runs even if a removal throws.
			EditRecorder.beginTriggers(app);
			try {
				TableViewer table = FormFactory.tag(TAG_TARGET, source, TableViewer.class);

				EList<String> list = null;
				for (Object item : ((IStructuredSelection) table.getSelection()).toArray()) {
					if (item instanceof SplashScreenItem) {
						// Plain splash-screen paths are removed from a copy, which is written back
						// once after the loop. For example, deleting two such rows calls
						// setSplashScreens a single time.
						if (list == null) {
							list = new BasicEList<String>(app.getSplashScreens(currentLanguage()));
						}

						list.remove(((SplashScreenItem) item).getPath());
					} else {
						Localized localized = ((LocalizedItem) item).getLocalized();

						// For other rows, the default language clears the default value and any
						// other language removes only that language's entry.
						if (isDefaultLanguage()) {
							localized.setDefaultValue(null);
						} else {
							localized.getValues().remove(currentLanguage());
						}
					}
				}

				if (list != null) {
					app.setSplashScreens(currentLanguage(), list);
				}

				table.refresh();
				// Clearing the selection also updates the preview well and disables the remove
				// button through the selection binding.
				table.setSelection(StructuredSelection.EMPTY);
			} finally {
				EditRecorder.endTriggers(app);
			}
		}
	}

	void imageChanged(ImageKind kind, IPath path) {
		if ((app != null) && !isUpdatingUI()) {
			EReference property = kind.getProperty();
			// Creates the list object for this kind (icon list or splash-screen list) before
			// adding the image.
			if (app.eGet(property) == null) {
				app.eSet(property, AppDescriptorFactory.eINSTANCE.create(property.getEReferenceType()));
			}

			addImage(kind, path);
		}
	}

	private void addImage(ImageKind kind, IPath path) {
		// Deresolved once up front. If an asset is created for the file, it is deresolved again,
		// because the asset resolver now maps the path differently.
		String deresolved = path == null ? null : imagePathResolver.deresolve(app, path.toString());

		boolean addedAsset = false;
		try {
			if (path != null) {
				addedAsset = addImageAsset(path);
				if (addedAsset) {
					deresolved = imagePathResolver.deresolve(app, path.toString());
				}
			}

			switch (kind) {
			case ICON:
				addIcon(deresolved);
				break;
			case SPLASHSCREEN:
				addSplashScreen(deresolved);
				break;
			}
		} finally {
			// Closes the operation that addImageAsset opened, once the list entry has also been
			// made.
			if (addedAsset) {
				closeOperation(true);
			}
		}
	}

	private void addIcon(String deresolvedPath) {
		LocalizedItem toSelect = null;

		// The path is looked up for the current language first, so adding an image that is already
		// listed selects its row instead of adding a copy.
		Localized existing = null;
		IconList list = app.getIconList();
		if (list != null) {
			for (Localized localized : list.getImages()) {
				if (isDefaultLanguage()) {
					if (deresolvedPath.equals(localized.getDefaultValue())) {
						existing = localized;
						break;
					}
				} else {
					if (deresolvedPath.equals(localized.getValues().get(currentLanguage()))) {
						existing = localized;
						break;
					}
				}
			}
		}

		if (existing != null) {
			toSelect = (existing instanceof Localized) ?
					localizedToItem(existing) :
						(LocalizedItem) existing;
		} else {
			if (list == null) {
				list = AppDescriptorFactory.eINSTANCE.createIconList();
				app.setIconList(list);
			}

			// addImage on the list creates the model entry for the current language; a null
			// language adds a default value.
			toSelect = localizedToItem(list.addImage(currentLanguage(), deresolvedPath));
		}

		iconTable.refresh();
		// Selecting the new or matched row shows it in the preview through the table's selection
		// binding.
		iconTable.setSelection(new StructuredSelection(toSelect), true);
	}

	private void addSplashScreen(String deresolvedPath) {
		LocalizedItem toSelect = null;

		Object existing = null;
		SplashScreenList list = app.getSplashScreenList();
		if (list != null) {
			for (Localized localized : list.getImages()) {
				if (isDefaultLanguage()) {
					if (deresolvedPath.equals(localized.getDefaultValue())) {
						existing = localized;
						break;
					}
				} else {
					if (deresolvedPath.equals(localized.getValues().get(currentLanguage()))) {
						existing = localized;
						break;
					}
				}
			}
		}

		// The plain splash-screen strings are also checked. Index 0 is built as the primary item,
		// which matches how getSplashScreenItems builds its rows, so the new selection equals an
		// existing row.
		if (existing == null) {
			int idx = app.getSplashScreens(currentLanguage()).indexOf(deresolvedPath);
			if (idx >= 0) {
				existing = new SplashScreenItem(app.getSplashScreen(), deresolvedPath, idx == 0);
			}
		}

		if (existing != null) {
			toSelect = (existing instanceof Localized) ?
					localizedToItem((Localized) existing) :
						(LocalizedItem) existing;
		} else {
			if (list == null) {
				list = AppDescriptorFactory.eINSTANCE.createSplashScreenList();
				app.setSplashScreenList(list);
			}

			toSelect = localizedToItem(list.addImage(currentLanguage(), deresolvedPath));
		}

		splashScreenTable.refresh();
		splashScreenTable.setSelection(new StructuredSelection(toSelect), true);
	}

	private LocalizedItem localizedToItem(Localized localized) {
		// Null when no language is set. Otherwise a row for the current language's entry, falling
		// back to the default row.
		if (this.currentLanguage == null) {
			return null;
		}

		if (!isDefaultLanguage()) {
			// Returns a LocalTextItem when the current language has a non-blank entry. Its
			// equality matches the rows that getImageItems builds for that language.
			for (Map.Entry<String, String> localText : localized.getValues()) {
				if (currentLanguage.equals(localText.getKey())
						&& StringUtil.isNonBlank(localText.getValue())) {
					return new LocalTextItem(localized, (LocalTextImpl) localText);
				}
			}
		}

		return new LocalizedItem(localized);
	}

	private boolean addImageAsset(IPath path) {
		boolean result = false;

		if (assetsHelper != null) {
			File file = path.toFile();
			// The plain resolver is used here, because the asset does not exist yet when this
			// source path is built.
			String sourcePath = pathResolver.deresolve(app, path.toString());

			IOperationWithResult<? extends Asset> op = assetsHelper.dropAsset(app, file, sourcePath);
			if (op != null) {
				// The operation stays open on success. Only when this returns true does the
				// caller's finally block close it.
				Asset newAsset = openOperation(op);
				app.getAssets().add(newAsset);

				result = true;
			}
		}

		return result;
	}

	private void setLocalizedValue(Localized localized, String value) {
		if (isDefaultLanguage()) {
			localized.setDefaultValue(value);
		} else {
			// A blank value removes the language's entry instead of storing an empty one. The
			// default language stores the value as given, including null.
			if (StringUtil.isBlank(value)) {
				localized.getValues().removeKey(currentLanguage());
			} else {
				localized.getValues().put(currentLanguage(), value);
			}
		}
	}

	private String getLocalizedValue(Localized localized) {
		String result;

		// Null for a missing Localized. Otherwise the default value for "*" or the current
		// language's entry.
		if (localized == null) {
			result = null;
		} else if (isDefaultLanguage()) {
			result = localized.getDefaultValue();
		} else {
			result = localized.getValues().get(currentLanguage());
		}

		return result;
	}

	void imageSelected(final ImageWell imageWell, final List<LocalizedItem> items) {
		runUIUpdate(new Runnable() {
			@Override
			public void run() {
				updateRemoveButton(FormFactory.tag(TAG_TABLE, imageWell.getControl(), TableViewer.class));
				// The preview shows an image only when exactly one row is selected. An empty or
				// multiple selection clears it.
				if (items == null || items.isEmpty() || items.size() > 1) {
					updateImageWell(imageWell, null);
				} else {
					updateImageWell(imageWell, items.get(0).getPath());
				}
			}
		});
	}

	void addResourceIcons(Iterable<? extends IResource> resources) {
		if (app != null) {
			// Each resource is added in turn through its local file-system location, and nothing
			// happens without an app.
			for (IResource next : resources)
				addImage(ImageKind.ICON, next.getLocation());
		}
	}

	void addFileIcons(Iterable<? extends File> files) {
		if (app != null) {
			// Each file's absolute path is wrapped in an IPath so files take the same route as
			// resources.
			for (File next : files)
				addImage(ImageKind.ICON, new Path(next.getAbsolutePath()));
		}
	}

	void addResourceSplashScreens(Iterable<? extends IResource> resources) {
		if (app != null) {
			for (IResource next : resources)
				addImage(ImageKind.SPLASHSCREEN, next.getLocation());
		}
	}

	void addFileSplashScreens(Iterable<? extends File> files) {
		if (app != null) {
			for (File next : files)
				addImage(ImageKind.SPLASHSCREEN, new Path(next.getAbsolutePath()));
		}
	}

	private IAdapterFactory createLocalizedItemAdapterFactory() {
		// Lets ProblemDecorator map both ways between table rows and model objects. getAdapter
		// turns a row into its EObject, and getUnadapter builds the row that a given model object
		// would appear as.
		class Unadapter implements ProblemDecorator.IUnadapterFactory {
			@Override
			@SuppressWarnings("rawtypes")
			public Class[] getAdapterList() {
				return new Class[] {EObject.class};
			}

			@Override
			public Object getAdapter(Object adaptableObject, @SuppressWarnings("rawtypes") Class adapterType) {
				Object result = null;

				if ((adapterType == EObject.class) && (adaptableObject instanceof LocalizedItem)) {
					result = ((LocalizedItem) adaptableObject).getAdapter(adapterType);
				}

				return result;
			}

			@Override
			public Object getUnadapter(Object o) {
				Object result = null;

				// A LocalText becomes a LocalTextItem on its containing Localized, or a null
				// Localized when the container is something else.
				if (o instanceof LocalTextImpl) {
					LocalTextImpl localText = (LocalTextImpl) o;
					result = new LocalTextItem(
						(localText.eContainer() instanceof Localized) ? (Localized) localText.eContainer() : null, localText);
				} else if (o instanceof Localized) {
					// The single splash-screen Localized maps to the primary row built from the
					// first listed path. With no listed paths there is no row, so the result stays
					// null.
					if (((Localized) o).eContainingFeature() == AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN) {
						List<String> splashScreens = app.getSplashScreens(currentLanguage());
						if (!splashScreens.isEmpty()) {
							result = new SplashScreenItem((Localized) o, splashScreens.get(0), true);
						}
					} else {
						result = new LocalizedItem((Localized) o);
					}


				}

				return result;
			}
		}

		return new Unadapter();
	}

	private String resolvePath(String path) {
		// The app is passed to the resolver, which can then use its assets.
		return (path == null) ? null : imagePathResolver.resolve(app, path);
	}

	private List<LocalizedItem> getImageItems(ImageList imageList, String language) {
		List<LocalizedItem> result = Lists.newArrayList();

		// With a null language, one row for each image with a non-blank default. Otherwise one row
		// for each non-blank entry in that language. For example, an image with default "a.png"
		// and "fr" entry "b.png" gives a.png for null, b.png for "fr" and nothing for "de".
		if (imageList == null || imageList.getImages().isEmpty()) {
			//nothing
		} else if (language == null) {
			// Restrict the view to localized items that have a default value
			for (Localized localized : imageList.getImages()) {
				if (StringUtil.isNonBlank(localized.getDefaultValue())) {
					result.add(new LocalizedItem(localized));
				}
			}
		} else {
			// Restrict the view to get each matching translation of each image
			for (Localized localized : imageList.getImages()) {
				for (Map.Entry<String, String> localText : localized.getValues()) {
					if (language.equals(localText.getKey())
							&& StringUtil.isNonBlank(localText.getValue())) {
						result.add(new LocalTextItem(localized, (LocalTextImpl) localText));
					}
				}
			}
		}
		return result;
	}

	private List<LocalizedItem> getSplashScreenItems(Container container, String language) {
		List<LocalizedItem> result = Lists.newArrayList();

		// Plain splash-screen paths come first, and only the first is marked primary. For example,
		// ["s1.png", "s2.png"] gives a primary s1 row and a non-primary s2 row, followed by the
		// splash-screen list's rows.
		List<String> splashScreens = container.getSplashScreens(language);
		boolean primary = true;
		for (String splashScreen : splashScreens) {
			result.add(new SplashScreenItem(
				container.getSplashScreen(), splashScreen, primary));

			// only the first item listed has the primary
			primary = false;
		}

		result.addAll(getImageItems(container.getSplashScreenList(), language));

		return result;
	}

	/**
	 * Size and scaling settings for each image well. Both kinds use 90x90 with no scale target, so
	 * both keep the aspect ratio and getScaleTo returns null.
	 */
	enum ImageKind {

		ICON(90, 90),
		SPLASHSCREEN(90, 90);

		private final int width;

		private final int height;

		private final boolean preserveAspectRatio;

		private final int scaleToWidth;

		private final int scaleToHeight;

		private ImageKind(int width, int height) {
			this(width, height, -1, -1);
		}

		/**
		 * With a scale target, the box is widened or heightened to that ratio and aspect ratio is
		 * not preserved. For example, 90x90 with target 1024x600 gives width 90*1024/600 = 153
		 * (integer division) and height 90.
		 */
		private ImageKind(int width, int height, int scaleToWidth, int scaleToHeight) {
			this.scaleToWidth = scaleToWidth;
			this.scaleToHeight = scaleToHeight;

			if ((scaleToWidth > 0) && (scaleToHeight > 0)) {
				if (scaleToWidth > scaleToHeight) {
					this.width = (width * scaleToWidth) / scaleToHeight;
					this.height = height;
				} else {
					this.width = width;
					this.height = (height * scaleToHeight) / scaleToWidth;
				}

				this.preserveAspectRatio = false;
			} else {
				this.width = width;
				this.height = height;

				this.preserveAspectRatio = true;
			}
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public boolean isPreserveAspectRatio() {
			return preserveAspectRatio;
		}

		public Point getScaleTo() {
			Point result = null;

			if ((scaleToWidth > 0) && (scaleToHeight > 0)) {
				result = new Point(scaleToWidth, scaleToHeight);
			}

			return result;
		}

		/**
		 * Used by imageChanged to create the missing list object. Any kind other than ICON maps to
		 * the splash-screen list.
		 */
		public EReference getProperty() {
			switch (this) {
			case ICON:
				return AppDescriptorPackage.Literals.BASE_CONTAINER__ICON_LIST;
			default:
				return AppDescriptorPackage.Literals.BASE_CONTAINER__SPLASH_SCREEN_LIST;
			}
		}
	}

	class ImageLabels {
		public String getSourcePathText(LocalizedItem item) {
			String path = item.getPath();
			return (path == null) ? "" : path; //$NON-NLS-1$
		}

		public Image getSourcePathImage(LocalizedItem item) {
			Image image = item.getIcon();

			// Falls back to the generic file image. LocalizedItem.getIcon already applies the same
			// fallback.
			return (image != null) ? image :
				sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);
		}

		public String getSizeText(LocalizedItem item) {
			Rectangle r = item.getSize();
			// Null when the file's size is unknown, such as when it is missing or unreadable. For
			// example, a 144 by 86 image shows "144x86".
			return (r == null) ? null : NLS.bind("{0}x{1}", r.width, r.height); //$NON-NLS-1$
		}
	}

	/**
	 * A descriptor data item for one device
	 */
	private static class DeviceDescriptorData {
		final IDeviceDescriptor descriptor;
		final List<String> warnings;
		final String icon;
		final String landscapeSplashScreen;
		final String portraitSplashScreen;
		/**
		 * False when the device has no usable image, which shows a warning icon instead of the
		 * checkmark.
		 */
		final boolean requirementMet;

		DeviceDescriptorData(IDeviceDescriptor descriptor, String icon, List<String> warnings, boolean requirementMet) {
			this(descriptor, icon, null, null, warnings, requirementMet);
		}

		DeviceDescriptorData(IDeviceDescriptor descriptor, String landscapeSplashScreen, String portraitSplashScreen,
				List<String> warnings, boolean requirementMet) {
			this(descriptor, null, landscapeSplashScreen, portraitSplashScreen, warnings, requirementMet);
		}

		private DeviceDescriptorData(IDeviceDescriptor descriptor, String icon, String landscapeSplashScreen, String portraitSplashScreen,
				List<String> warnings, boolean requirementMet) {
			this.descriptor = descriptor;
			this.icon = icon;
			this.landscapeSplashScreen = landscapeSplashScreen;
			this.portraitSplashScreen = portraitSplashScreen;
			this.warnings = warnings;
			this.requirementMet = requirementMet;
		}
	}

	/**
	 * Handles rendering the device name and the relevant sized image
	 */
	class DeviceLabels {
		public String getDeviceNameText(DeviceDescriptorData data) {
			return data.descriptor.getName();
		}

		public Image getDeviceNameImage(DeviceDescriptorData data) {
			// Checkmark when the requirement is met, with a warning overlay when warnings exist.
			// The overlay comes from sharedResources, which creates it on first use.
			Image image = data.requirementMet ? BBTXMLUIPlugin.getDefault().getImageRegistry().get("checkmark"):null; //$NON-NLS-1$
			if (image != null && data.warnings != null && !data.warnings.isEmpty()) {
				image = sharedResources.get(new DecorationOverlayIcon(image, sharedImages.getImageDescriptor(ISharedImages.IMG_DEC_FIELD_WARNING), IDecoration.BOTTOM_RIGHT));
			}
			// Covers unmet requirements, and also a checkmark missing from the plugin's registry.
			if (image == null) {
				image = sharedImages.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
			}
			return image;
		}

		public String getIconSizeText(DeviceDescriptorData data) {
			return NLS.bind("{0}x{1}", data.descriptor.getIconWidth(), data.descriptor.getIconHeight()); //$NON-NLS-1$
		}

		public String getSplashScreenSizeText(DeviceDescriptorData data) {
			return NLS.bind("{0}x{1}", data.descriptor.getWidth(), data.descriptor.getHeight()); //$NON-NLS-1$
		}

		public String getIconText(DeviceDescriptorData data) {
			return data.icon;
		}

		public Image getIconImage(DeviceDescriptorData data) {
			// Returns only a thumbnail that LocalizedItem.getIcon has already cached under this
			// resolved path. Nothing is loaded here.
			return imageCache.get(resolvePath(data.icon));
		}

		public String getLandscapeText(DeviceDescriptorData data) {
			return data.landscapeSplashScreen;
		}

		public Image getLandscapeImage(DeviceDescriptorData data) {
			return imageCache.get(resolvePath(data.landscapeSplashScreen));
		}

		public String getPortraitText(DeviceDescriptorData data) {
			return data.portraitSplashScreen;
		}

		public Image getPortraitImage(DeviceDescriptorData data) {
			return imageCache.get(resolvePath(data.portraitSplashScreen));
		}

		public String getToolTipText(DeviceDescriptorData data) {
			String result = null;
			// Warnings are joined one per line. The tooltip is null when there are none.
			if (data.warnings != null && !data.warnings.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				for (String warning : data.warnings) {
					if (sb.length() > 0) {
						sb.append(StringUtil.NEWLINE);
					}
					sb.append(warning);
				}
				result = sb.toString();
			}
			return result;
		}
	}

	/**
	 * Dialog opened from its link that lists one row for each device. validate also puts or hides
	 * a warning decoration on the link.
	 */
	private abstract class ImageSupport extends Dialog {

		private List<DeviceDescriptorData> deviceData;

		private Link supportLink;

		private ControlDecoration linkDecoration;

		protected ImageSupport(Shell shell, Link supportLink) {
			super(shell);

			this.supportLink = supportLink;

			supportLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					open();
				}
			});
		}

		@Override
		protected boolean isResizable() {
			return true;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			FormFactory factory = FormFactory.on(parent);

			Composite composite = factory.composite(1);

			TableViewer table = factory.table(getTableConfiguration());
			// The struts give the table at least 500 by 200 pixels.
			FormFactory.hstrut(500, FormFactory.getLayoutControl(table));
			FormFactory.vstrut(200, FormFactory.getLayoutControl(table));

			factory.done();

			// Reuses the rows from the last validate call when there are any, so the dialog shows
			// what the link decoration was based on.
			if (deviceData == null) {
				deviceData = getData();
			}
			table.setInput(deviceData);

			return composite;
		}

		public void validate() {
			deviceData = getData();

			int severity = IMessageProvider.NONE;
			for (DeviceDescriptorData data : deviceData) {
				// A single device that is unmet or has warnings is enough to raise the warning.
				if (!data.requirementMet || (data.warnings != null && !data.warnings.isEmpty())) {
					severity = IMessageProvider.WARNING;
					break;
				}
			}

			if (severity != IMessageProvider.NONE) {
				// The decoration is made once and then only shown or hidden. Its text drops the
				// link's anchor tags, so "<a>Sizes</a>" contributes "Sizes".
				if (linkDecoration == null) {
					linkDecoration = new ControlDecoration(supportLink, SWT.BOTTOM | SWT.LEFT, supportLink.getParent());
					linkDecoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(
							FieldDecorationRegistry.DEC_WARNING).getImage());
					linkDecoration.setDescriptionText(NLS.bind(Messages.EntryPointLocalizationPart_imageSupportWarning_desc, supportLink.getText()).
							replaceAll("</?a>", "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				linkDecoration.show();
			} else if (linkDecoration != null) {
				linkDecoration.hide();
			}
		}

		private List<DeviceDescriptorData> getData() {
			List<DeviceDescriptorData> result = Lists.newArrayList();

			Map<String, Rectangle> sizes = Maps.newHashMap();
			// The current language's images are used, falling back to the default images when that
			// language has none.
			List<LocalizedItem> items = getLocalizedItems(currentLanguage());
			if (items.isEmpty() && !isDefaultLanguage()) {
				items = getLocalizedItems(null);
			}
			for (LocalizedItem item : items) {
				Rectangle r = item.getSize();
				// Keyed by path, so rows that share a path collapse into one entry. Unreadable
				// images are left out.
				if (r != null) {
					sizes.put(item.getPath(), r);
				}
			}

			// Safe to loop, because the support objects are only built when devices is non-empty.
			for (IDeviceDescriptor descriptor : devices) {
				result.add(createDeviceDescriptorData(descriptor, sizes));
			}

			return result;
		}

		protected Entry<String, Rectangle> bestMatch(Map<String, Rectangle> sizes, int width, int height) {
			Entry<String, Rectangle> result = null;
			for (Map.Entry<String, Rectangle> entry : sizes.entrySet()) {
				Rectangle r = entry.getValue();

				// An exact size match returns at once. Otherwise the best image is the largest one
				// strictly smaller in both dimensions, and images larger in either dimension are
				// never chosen.
				if ((width == r.width) && (height == r.height)) {
					result = entry;
					break;
				}

				if ((r.width < width) && (r.height < height)) {
					if (result == null) {
						result = entry;
					} else if ((r.width > result.getValue().width) && (r.height > result.getValue().height)) {
						result = entry;
					}
				}
			}

			return result;
		}

		protected abstract List<LocalizedItem> getLocalizedItems(String language);

		protected abstract TableConfiguration getTableConfiguration();

		protected abstract DeviceDescriptorData createDeviceDescriptorData(IDeviceDescriptor descriptor, Map<String, Rectangle> sizes);
	}

	private class IconsContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// Input must be a Container, which is the AppDescriptor set in updateIconTable.
			ImageList imageList = ((Container) inputElement).getIconList();
			return getImageItems(imageList, currentLanguage()).toArray();
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Pass
		}

		@Override
		public void dispose() {
			// Pass
		}
	}

	private class SplashScreensContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			// Rows include both plain splash-screen paths and splash-screen list images.
			return getSplashScreenItems((Container) inputElement, currentLanguage()).toArray();
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			// Pass
		}

		@Override
		public void dispose() {
			// Pass
		}
	}

	/**
	 * Table row for one image. Its path is the default value, it adapts to its Localized for
	 * problem decoration, and equality depends only on the Localized.
	 */
	private class LocalizedItem implements IAdaptable {

		private final Localized localized;

		LocalizedItem(Localized localized) {
			this.localized = localized;
		}

		public String getPath() {
			return localized.getDefaultValue();
		}

		public Localized getLocalized() {
			return localized;
		}

		public Image getIcon() {
			Image image = null;

			String path = resolvePath(getPath());
			if (path != null) {
				image = imageCache.get(path);

				if (image == null) {
					Image fullSizeImage = getImage();
					if (fullSizeImage != null) {
						ImageData data = fullSizeImage.getImageData();

						int scaleW = data.width;
						int scaleH = data.height;
						// Scales so the longer side is 16 and centers the result on a 16x16
						// canvas. For example, 64x32 becomes 16x8 drawn at (0, 4). Images at most
						// 16 in both sides keep their size.
						if ((data.width > ICON_SIZE) || (data.height > ICON_SIZE)) {
							if (data.width > data.height) {
								scaleW = ICON_SIZE;
								scaleH = (ICON_SIZE * data.height) / data.width;
							} else {
								scaleH = ICON_SIZE;
								scaleW = (ICON_SIZE * data.width) / data.height;
							}
						}

						image = new Image(Display.getDefault(), ICON_SIZE, ICON_SIZE);

						GC gc = new GC(image);
						gc.drawImage(fullSizeImage, 0, 0, data.width, data.height,
								(ICON_SIZE - scaleW) / 2, (ICON_SIZE - scaleH) / 2, scaleW, scaleH);
						gc.dispose();

						// The full image is only needed for drawing, so it is disposed at once.
						// The cache keeps the thumbnail.
						fullSizeImage.dispose();

						imageCache.put(path, image);
					}
				}
			}

			return (image != null) ? image : sharedImages.getImage(ISharedImages.IMG_OBJ_FILE);
		}

		public Rectangle getSize() {
			String path = resolvePath(getPath());

			Rectangle size = sizeCache.get(path);
			// Loads the image only so getImage records its bounds, then disposes it. The result is
			// null when the file is missing or cannot be read.
			if (size == null) {
				Image image = getImage();
				if (image != null) {
					image.dispose();
				}
				size = sizeCache.get(path);
			}

			return size;
		}

		/**
		 * Returns a new Image that the caller must dispose, or null when the path does not
		 * resolve, the file is missing or loading throws. Recording the bounds is the side effect
		 * that getSize relies on.
		 */
		private Image getImage() {
			String path = resolvePath(getPath());

			Image result = null;
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					try {
						result = new Image(Display.getDefault(), file.getAbsolutePath());

						sizeCache.put(path, result.getBounds());
					} catch (Exception e) {
						//do nothing
					}
				}
			}

			return result;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((localized == null) ? 0 : localized.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			LocalizedItem other = (LocalizedItem) obj;
			if (localized == null) {
				if (other.localized != null) {
					return false;
				}
			} else if (!localized.equals(other.localized)) {
				return false;
			}
			return true;
		}

		@Override
		public Object getAdapter(Class adapter) {
			if (adapter == EObject.class) {
				return localized;
			}

			return null;
		}
	}

	/**
	 * Row for one language entry of an image. Its path is the entry's value, it adapts to the
	 * LocalText so problems on that entry decorate it, and equality compares the class and the
	 * entry.
	 */
	private class LocalTextItem extends LocalizedItem {

		private final LocalTextImpl localText;

		LocalTextItem(Localized localized, LocalTextImpl localText) {
			super(localized);

			this.localText = localText;
		}

		@Override
		public Localized getLocalized() {
			Localized result = super.getLocalized();
			// A LocalTextItem built with a null Localized, as the adapter factory can do, falls
			// back to the entry's container.
			if (result == null && localText.eContainer() instanceof Localized) {
				result = (Localized) localText.eContainer();
			}
			return result;
		}

		@Override
		public String getPath() {
			return localText.getValue();
		}

		@Override
		public Object getAdapter(Class adapter) {
			if (adapter == EObject.class) {
				return localText;
			}

			return null;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((localText == null) ? 0 : localText.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			LocalTextItem other = (LocalTextItem) obj;
			if (localText == null) {
				if (other.localText != null) {
					return false;
				}
			} else if (!localText.equals(other.localText)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Row for one plain splash-screen path. Equality also covers the path and the primary flag, so
	 * the same path as first and as later entry gives two different rows.
	 */
	private class SplashScreenItem extends LocalizedItem {

		private final String path;

		private final boolean primary;

		SplashScreenItem(Localized localized, String path, boolean primary) {
			super(localized);

			this.path = path;
			this.primary = primary;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			result = prime * result + (primary ? 1231 : 1237);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!super.equals(obj)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			SplashScreenItem other = (SplashScreenItem) obj;
			if (path == null) {
				if (other.path != null) {
					return false;
				}
			} else if (!path.equals(other.path)) {
				return false;
			}
			if (primary != other.primary) {
				return false;
			}
			return true;
		}
	}

	private class IconSupport extends ImageSupport {

		IconSupport(Shell shell, Link supportLink) {
			super(shell, supportLink);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);

			newShell.setText(Messages.EntryPointLocalizationPart_deviceIconSizes);
		}

		@Override
		protected TableConfiguration getTableConfiguration() {
			return TableConfiguration.create()
			.columns(3)
			.columnLayoutData(new ColumnWeightData(4, 100, true), new ColumnWeightData(2, 100, true), new ColumnWeightData(5, 100, true))
			.contents(ArrayContentProvider.getInstance())
			.labels(DynamicTableLabelProvider.extrinsic(
					new String[] {"deviceName", "iconSize", "icon"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					new String[] {Messages.EntryPointLocalizationPart_device, Messages.EntryPointLocalizationPart_size, Messages.EntryPointLocalizationPart_icon}, new DeviceLabels(), true));
		}

		@Override
		protected DeviceDescriptorData createDeviceDescriptorData(IDeviceDescriptor descriptor, Map<String, Rectangle> sizes) {
			List<String> warnings = Lists.newArrayList();

			// For example, a 114x114 device with only an 86x86 icon picks that icon with an
			// upscale warning and still counts as met. With no icon that fits, it gets the no-icon
			// warning and is unmet.
			Map.Entry<String, Rectangle> entry = bestMatch(sizes, descriptor.getIconWidth(), descriptor.getIconHeight());
			if (entry == null) {
				warnings.add(NLS.bind(Messages.EntryPointLocalizationPart_device_no_icon, descriptor.getName()));
			} else if ((entry.getValue().width != descriptor.getIconWidth()) || (entry.getValue().height != descriptor.getIconHeight())) {
				warnings.add(NLS.bind(Messages.EntryPointLocalizationPart_device_icon_upscale, descriptor.getName()));
			}

			String icon = (entry == null) ? null : entry.getKey();

			return new DeviceDescriptorData(descriptor, icon, warnings, icon != null);
		}

		@Override
		protected List<LocalizedItem> getLocalizedItems(String language) {
			return getImageItems(app.getIconList(), language);
		}
	}

	private class SplashScreenSupport extends ImageSupport {

		SplashScreenSupport(Shell shell, Link supportLink) {
			super(shell, supportLink);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);

			newShell.setText(Messages.EntryPointLocalizationPart_deviceSplashScreenSizes);
		}

		@Override
		protected TableConfiguration getTableConfiguration() {
			return TableConfiguration.create()
				.columns(4)
				.columnLayoutData(new ColumnWeightData(4, 100, true),
						new ColumnWeightData(2, 100, true),
						new ColumnWeightData(5, 100, true),
						new ColumnWeightData(5, 100, true))
				.contents(ArrayContentProvider.getInstance())
				.labels(DynamicTableLabelProvider.extrinsic(
					new String[] {"deviceName", "splashScreenSize","landscape", "portrait"}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					new String[] {Messages.EntryPointLocalizationPart_device, Messages.EntryPointLocalizationPart_size, Messages.EntryPointLocalizationPart_landscape, Messages.EntryPointLocalizationPart_portrait}, new DeviceLabels(), true));
		}

		@Override
		protected DeviceDescriptorData createDeviceDescriptorData(IDeviceDescriptor descriptor, Map<String, Rectangle> sizes) {
			List<String> warnings = Lists.newArrayList();

			// width is the device's longer side and height the shorter. Landscape looks for width
			// by height and portrait for the swapped pair.
			int width = (descriptor.getWidth() > descriptor.getHeight() ? descriptor.getWidth() : descriptor.getHeight());
			int height = (descriptor.getWidth() > descriptor.getHeight() ? descriptor.getHeight() : descriptor.getWidth());

			Map.Entry<String, Rectangle> lentry = null;
			Map.Entry<String, Rectangle> pentry = null;
			boolean lrequirementsMet = true;
			boolean prequirementsMet = true;

			InitialWindow initialWindow = app.getInitialWindow();
			// No initial window or auto-orienting needs both orientations. A fixed orientation
			// needs only that one. DEFAULT follows the device's shape, so a square device needs
			// both.
			if (initialWindow == null
					|| initialWindow.isAutoOrients()
					|| initialWindow.getOrientation() == OrientationKind.LANDSCAPE
					|| (initialWindow.getOrientation() == OrientationKind.DEFAULT
						&& descriptor.getWidth() >= descriptor.getHeight())) {
				lentry = bestMatch(sizes, width, height);
				if (lentry == null) {
					lrequirementsMet = false;
					warnings.add(NLS.bind(Messages.EntryPointLocalizationPart_device_no_landscape, descriptor.getName()));
				} else if ((lentry.getValue().width != width) || (lentry.getValue().height != height)) {
					warnings.add(NLS.bind(Messages.EntryPointLocalizationPart_device_landscape_upscale, descriptor.getName()));
				}
			}
			if (initialWindow == null
					|| initialWindow.isAutoOrients()
					|| initialWindow.getOrientation() == OrientationKind.PORTRAIT
					|| (initialWindow.getOrientation() == OrientationKind.DEFAULT
						&& descriptor.getWidth() <= descriptor.getHeight())) {
				// For example, a 600x1024 device with DEFAULT orientation only checks portrait and
				// looks for a 600x1024 image.
				pentry = bestMatch(sizes, height, width);
				if (pentry == null) {
					prequirementsMet = false;
					warnings.add(NLS.bind(Messages.EntryPointLocalizationPart_device_no_portrait, descriptor.getName()));
				} else if ((pentry.getValue().width != height) || (pentry.getValue().height != width)) {
					warnings.add(NLS.bind(Messages.EntryPointLocalizationPart_device_portrait_upscale, descriptor.getName()));
				}
			}

			String landscapeSplashScreen = (lentry == null) ? null : lentry.getKey();
			String portraitSplashScreen = (pentry == null) ? null : pentry.getKey();

			// An orientation that was not checked counts as met. Only a required orientation with
			// no fitting image fails the device.
			boolean requirementsMet = lrequirementsMet && prequirementsMet;

			return new DeviceDescriptorData(descriptor, landscapeSplashScreen, portraitSplashScreen, warnings, requirementsMet);
		}

		@Override
		protected List<LocalizedItem> getLocalizedItems(String language) {
			return getSplashScreenItems(app, language);
		}
	}
}
