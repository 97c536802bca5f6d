package com.alrarix.tools.bbt.appdescriptor.impl;

import java.util.Map;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.impl.EPackageImpl;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.BaseContainer;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.EntryPoint;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.ImageList;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;
import com.alrarix.tools.bbt.appdescriptor.Variable;
import com.alrarix.tools.bbt.appdescriptor.internal.constraints.SimpleConstraints;

/**
 * The package of the application descriptor model, built in code. Classes and features are
 * created in ID order.
 */
public class AppDescriptorPackageImpl extends EPackageImpl implements AppDescriptorPackage {

	private static final int MANY = -1;

	private AppDescriptorPackageImpl() {
		super(eNS_URI, AppDescriptorFactory.eINSTANCE);
	}

	/**
	 * Creates and registers the package, and its validator; called once, by
	 * {@link AppDescriptorPackage#eINSTANCE}.
	 */
	public static AppDescriptorPackage init() {
		AppDescriptorPackageImpl thePackage = new AppDescriptorPackageImpl();
		thePackage.createPackageContents();
		thePackage.freeze();
		EValidator.Registry.INSTANCE.put(thePackage, new EValidator.Descriptor() {
			@Override
			public EValidator getEValidator() {
				return SimpleConstraints.getInstance();
			}
		});
		EPackage.Registry.INSTANCE.put(eNS_URI, thePackage);
		return thePackage;
	}

	private void createPackageContents() {
		setName(eNAME);
		setNsPrefix(eNS_PREFIX);
		setNsURI(eNS_URI);

		EClass baseContainer = createEClass(BASE_CONTAINER);
		EClass container = createEClass(CONTAINER);
		EClass configuration = createEClass(CONFIGURATION);
		EClass appDescriptor = createEClass(APP_DESCRIPTOR);
		EClass entryPoint = createEClass(ENTRY_POINT);
		EClass asset = createEClass(ASSET);
		EClass action = createEClass(ACTION);
		EClass initialWindow = createEClass(INITIAL_WINDOW);
		EClass variable = createEClass(VARIABLE);
		EClass localized = createEClass(LOCALIZED);
		EClass localText = createEClass(LOCAL_TEXT);
		EClass imageList = createEClass(IMAGE_LIST);
		EClass iconList = createEClass(ICON_LIST);
		EClass splashScreenList = createEClass(SPLASH_SCREEN_LIST);
		EEnum orientationKind = createEEnum(ORIENTATION_KIND);

		container.getESuperTypes().add(baseContainer);
		configuration.getESuperTypes().add(container);
		appDescriptor.getESuperTypes().add(container);
		entryPoint.getESuperTypes().add(baseContainer);
		iconList.getESuperTypes().add(imageList);
		splashScreenList.getESuperTypes().add(imageList);

		initEClass(baseContainer, BaseContainer.class, "BaseContainer", true, false, true); //$NON-NLS-1$
		initEClass(container, com.alrarix.tools.bbt.appdescriptor.Container.class, "Container", true, false, true); //$NON-NLS-1$
		initEClass(configuration, Configuration.class, "Configuration", false, false, true); //$NON-NLS-1$
		initEClass(appDescriptor, AppDescriptor.class, "AppDescriptor", false, false, true); //$NON-NLS-1$
		initEClass(entryPoint, EntryPoint.class, "EntryPoint", false, false, true); //$NON-NLS-1$
		initEClass(asset, Asset.class, "Asset", false, false, true); //$NON-NLS-1$
		initEClass(action, Action.class, "Action", false, false, true); //$NON-NLS-1$
		initEClass(initialWindow, InitialWindow.class, "InitialWindow", false, false, true); //$NON-NLS-1$
		initEClass(variable, Variable.class, "Variable", false, false, true); //$NON-NLS-1$
		initEClass(localized, Localized.class, "Localized", false, false, true); //$NON-NLS-1$
		initEClass(localText, Map.Entry.class, "LocalText", false, false, false); //$NON-NLS-1$
		initEClass(imageList, ImageList.class, "ImageList", true, false, true); //$NON-NLS-1$
		initEClass(iconList, IconList.class, "IconList", false, false, true); //$NON-NLS-1$
		initEClass(splashScreenList, SplashScreenList.class, "SplashScreenList", false, false, true); //$NON-NLS-1$
		initEEnum(orientationKind, OrientationKind.class, "OrientationKind"); //$NON-NLS-1$
		for (OrientationKind literal : OrientationKind.values()) {
			addEEnumLiteral(orientationKind, literal);
		}

		EClassifier string = ecorePackage.getEString();
		EClassifier bool = ecorePackage.getEBoolean();

		containment(baseContainer, localized, "appName", 1); //$NON-NLS-1$
		containment(baseContainer, iconList, "iconList", 1); //$NON-NLS-1$
		containment(baseContainer, localized, "splashScreen", 1); //$NON-NLS-1$
		containment(baseContainer, splashScreenList, "splashScreenList", 1); //$NON-NLS-1$
		containment(baseContainer, initialWindow, "initialWindow", 1); //$NON-NLS-1$
		containment(baseContainer, variable, "environment", MANY); //$NON-NLS-1$
		containment(baseContainer, action, "actions", MANY); //$NON-NLS-1$
		attribute(baseContainer, string, "arguments", null, MANY, false, false); //$NON-NLS-1$
		attribute(baseContainer, string, "cascadesTheme", null, 1, false, true); //$NON-NLS-1$
		attribute(baseContainer, string, "entryPointType", null, 1, false, true); //$NON-NLS-1$
		attribute(baseContainer, string, "publisher", null, 1, false, true); //$NON-NLS-1$

		containment(container, localized, "appDescription", 1); //$NON-NLS-1$
		attribute(container, string, "platformVersion", null, 1, true, true); //$NON-NLS-1$
		attribute(container, string, "platformArchitecture", null, 1, false, true); //$NON-NLS-1$
		attribute(container, string, "category", null, 1, false, true); //$NON-NLS-1$
		EReference assets = containment(container, asset, "assets", MANY); //$NON-NLS-1$

		attribute(configuration, string, "name", null, 1, false, true); //$NON-NLS-1$
		EReference app = containerReference(configuration, appDescriptor, "app"); //$NON-NLS-1$

		EReference configurations = containment(appDescriptor, configuration, "configurations", MANY); //$NON-NLS-1$
		containment(appDescriptor, entryPoint, "entryPoints", MANY); //$NON-NLS-1$
		attribute(appDescriptor, string, "packageName", null, 1, false, true); //$NON-NLS-1$
		attribute(appDescriptor, string, "packageID", null, 1, false, true); //$NON-NLS-1$
		attribute(appDescriptor, string, "packageVersion", null, 1, false, true); //$NON-NLS-1$
		attribute(appDescriptor, string, "packageLocale", null, MANY, false, true); //$NON-NLS-1$
		attribute(appDescriptor, string, "copyright", null, 1, false, true); //$NON-NLS-1$
		attribute(appDescriptor, ecorePackage.getEInt(), "buildID", "0", 1, true, true); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(appDescriptor, string, "buildIDFile", null, 1, true, true); //$NON-NLS-1$
		attribute(appDescriptor, string, "authorName", null, 1, false, true); //$NON-NLS-1$
		attribute(appDescriptor, string, "authorID", null, 1, false, true); //$NON-NLS-1$

		attribute(asset, string, "sourcePath", null, 1, false, true); //$NON-NLS-1$
		attribute(asset, string, "targetPath", null, 1, false, true); //$NON-NLS-1$
		attribute(asset, string, "type", null, 1, false, true); //$NON-NLS-1$
		attribute(asset, bool, "entry", null, 1, false, true); //$NON-NLS-1$
		attribute(asset, bool, "public", null, 1, false, true); //$NON-NLS-1$
		EReference assetContainer = containerReference(asset, container, "container"); //$NON-NLS-1$

		attribute(action, string, "id", null, 1, false, true); //$NON-NLS-1$
		attribute(action, bool, "system", null, 1, false, true); //$NON-NLS-1$

		attribute(initialWindow, orientationKind, "orientation", "default", 1, true, true); //$NON-NLS-1$ //$NON-NLS-2$
		attribute(initialWindow, bool, "autoOrients", null, 1, true, true); //$NON-NLS-1$
		attribute(initialWindow, string, "systemChrome", null, 1, false, true); //$NON-NLS-1$

		attribute(variable, string, "name", null, 1, false, true); //$NON-NLS-1$
		attribute(variable, string, "value", null, 1, false, true); //$NON-NLS-1$

		attribute(localized, string, "defaultValue", null, 1, false, true); //$NON-NLS-1$
		containment(localized, localText, "values", MANY); //$NON-NLS-1$

		attribute(localText, string, "key", null, 1, false, true); //$NON-NLS-1$
		attribute(localText, string, "value", null, 1, false, true); //$NON-NLS-1$

		containment(imageList, localized, "images", MANY); //$NON-NLS-1$

		assets.setEOpposite(assetContainer);
		assetContainer.setEOpposite(assets);
		configurations.setEOpposite(app);
		app.setEOpposite(configurations);
	}

	private EAttribute attribute(EClass owner, EClassifier type, String name, String defaultValue, int upperBound,
			boolean unsettable, boolean unique) {
		createEAttribute(owner, 0);
		EAttribute result = (EAttribute) last(owner);
		initEAttribute(result, type, name, defaultValue, 0, upperBound, owner.getInstanceClass(), false, false, true,
				unsettable, false, unique, false, true);
		return result;
	}

	private EReference containment(EClass owner, EClass type, String name, int upperBound) {
		return reference(owner, type, name, upperBound, true);
	}

	/** @return a reference to the object that contains the owner; its opposite is set later */
	private EReference containerReference(EClass owner, EClass type, String name) {
		return reference(owner, type, name, 1, false);
	}

	private EReference reference(EClass owner, EClass type, String name, int upperBound, boolean containment) {
		createEReference(owner, 0);
		EReference result = (EReference) last(owner);
		initEReference(result, type, null, name, null, 0, upperBound, owner.getInstanceClass(), !containment, false,
				containment, containment, false, false, true, false, true);
		return result;
	}

	private static Object last(EClass owner) {
		return owner.getEStructuralFeatures().get(owner.getEStructuralFeatures().size() - 1);
	}
}
