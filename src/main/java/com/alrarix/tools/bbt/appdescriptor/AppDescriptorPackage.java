/*
 * Numbers every class and feature of the descriptor model and exposes their meta objects. The impl
 * classes switch on the int constants in eGet, eSet, eUnset and eIsSet, and the factory switches
 * on them in create. Each classifier constant must equal that classifier's position in eINSTANCE's
 * classifier list. Each feature constant must equal the feature's position among all features of
 * its class, with inherited ones first. Literals turns the numbers into EClass, EAttribute and
 * EReference objects by looking them up in eINSTANCE, so the package must exist before any literal
 * is read.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

import com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorPackageImpl;

/**
 * The package of the application descriptor model. The classifier and feature IDs are relied on
 * by the editor forms: do not reorder them.
 */
public interface AppDescriptorPackage extends EPackage {

	String eNAME = "appdescriptor"; //$NON-NLS-1$

	/**
	 * The namespace URI identifies this package among registered EMF packages, alongside the name
	 * and prefix above.
	 */
	String eNS_URI = "http://alrarix.com/tools/bbt/appdescriptor/1.0"; //$NON-NLS-1$

	String eNS_PREFIX = "appdescriptor"; //$NON-NLS-1$

	/**
	 * Built by AppDescriptorPackageImpl.init when the interface is first initialized; every entry
	 * in Literals is read from it.
	 */
	AppDescriptorPackage eINSTANCE = AppDescriptorPackageImpl.init();

	/**
	 * BaseContainer owns features 0 to 10; the classes that extend it keep these numbers and
	 * continue counting after them.
	 */
	int BASE_CONTAINER = 0;
	int BASE_CONTAINER__APP_NAME = 0;
	int BASE_CONTAINER__ICON_LIST = 1;
	int BASE_CONTAINER__SPLASH_SCREEN = 2;
	int BASE_CONTAINER__SPLASH_SCREEN_LIST = 3;
	int BASE_CONTAINER__INITIAL_WINDOW = 4;
	int BASE_CONTAINER__ENVIRONMENT = 5;
	int BASE_CONTAINER__ACTIONS = 6;
	int BASE_CONTAINER__ARGUMENTS = 7;
	int BASE_CONTAINER__CASCADES_THEME = 8;
	int BASE_CONTAINER__ENTRY_POINT_TYPE = 9;
	int BASE_CONTAINER__PUBLISHER = 10;

	/**
	 * Container extends BaseContainer, so its own features start at 11, right after PUBLISHER at
	 * 10, and end with ASSETS at 15.
	 */
	int CONTAINER = 1;
	int CONTAINER__APP_DESCRIPTION = 11;
	int CONTAINER__PLATFORM_VERSION = 12;
	int CONTAINER__PLATFORM_ARCHITECTURE = 13;
	int CONTAINER__CATEGORY = 14;
	int CONTAINER__ASSETS = 15;

	/**
	 * Configuration and AppDescriptor both extend Container, so each starts its own features at
	 * 16. The same number 16 means NAME on a configuration and CONFIGURATIONS on a descriptor, and
	 * only the object's class tells them apart.
	 */
	int CONFIGURATION = 2;
	int CONFIGURATION__NAME = 16;
	/**
	 * APP is the opposite end of a descriptor's CONFIGURATIONS list, which AppDescriptorImpl
	 * builds as a containment list with this inverse.
	 */
	int CONFIGURATION__APP = 17;

	int APP_DESCRIPTOR = 3;
	int APP_DESCRIPTOR__CONFIGURATIONS = 16;
	int APP_DESCRIPTOR__ENTRY_POINTS = 17;
	int APP_DESCRIPTOR__PACKAGE_NAME = 18;
	int APP_DESCRIPTOR__PACKAGE_ID = 19;
	int APP_DESCRIPTOR__PACKAGE_VERSION = 20;
	int APP_DESCRIPTOR__PACKAGE_LOCALE = 21;
	int APP_DESCRIPTOR__COPYRIGHT = 22;
	int APP_DESCRIPTOR__BUILD_ID = 23;
	int APP_DESCRIPTOR__BUILD_ID_FILE = 24;
	int APP_DESCRIPTOR__AUTHOR_NAME = 25;
	int APP_DESCRIPTOR__AUTHOR_ID = 26;

	/**
	 * EntryPoint declares no features, so its features are BaseContainer's 0 to 10.
	 */
	int ENTRY_POINT = 4;

	/**
	 * Asset extends EObject directly, so its numbering starts again at 0, as it does for Action,
	 * InitialWindow, Variable, Localized and LocalText below.
	 */
	int ASSET = 5;
	int ASSET__SOURCE_PATH = 0;
	int ASSET__TARGET_PATH = 1;
	int ASSET__TYPE = 2;
	int ASSET__ENTRY = 3;
	int ASSET__PUBLIC = 4;
	int ASSET__CONTAINER = 5;

	int ACTION = 6;
	int ACTION__ID = 0;
	int ACTION__SYSTEM = 1;

	int INITIAL_WINDOW = 7;
	int INITIAL_WINDOW__ORIENTATION = 0;
	int INITIAL_WINDOW__AUTO_ORIENTS = 1;
	int INITIAL_WINDOW__SYSTEM_CHROME = 2;

	int VARIABLE = 8;
	int VARIABLE__NAME = 0;
	int VARIABLE__VALUE = 1;

	/**
	 * A Localized holds its default text as an attribute and its translations as VALUES, a
	 * reference to LocalText objects with KEY and VALUE; these are the entries behind
	 * Localized.getValues.
	 */
	int LOCALIZED = 9;
	int LOCALIZED__DEFAULT_VALUE = 0;
	int LOCALIZED__VALUES = 1;

	int LOCAL_TEXT = 10;
	int LOCAL_TEXT__KEY = 0;
	int LOCAL_TEXT__VALUE = 1;

	/**
	 * ImageList owns IMAGES, a list of Localized paths. IconList and SplashScreenList add nothing
	 * of their own, so both use feature 0 for it.
	 */
	int IMAGE_LIST = 11;
	int IMAGE_LIST__IMAGES = 0;

	int ICON_LIST = 12;

	int SPLASH_SCREEN_LIST = 13;

	/**
	 * ORIENTATION_KIND is the one data type, an enum, at the last classifier position.
	 */
	int ORIENTATION_KIND = 14;

	/** The meta objects of the package. */
	interface Literals {
		/**
		 * Each class is fetched by its classifier ID and each feature by its ID within that class,
		 * then cast to the kind the model declares. An ID that points at the wrong kind fails with
		 * ClassCastException when Literals is first initialized.
		 */
		EClass BASE_CONTAINER = eClass(AppDescriptorPackage.BASE_CONTAINER);
		EReference BASE_CONTAINER__APP_NAME = (EReference) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__APP_NAME);
		EReference BASE_CONTAINER__ICON_LIST = (EReference) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__ICON_LIST);
		EReference BASE_CONTAINER__SPLASH_SCREEN = (EReference) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN);
		EReference BASE_CONTAINER__SPLASH_SCREEN_LIST = (EReference) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__SPLASH_SCREEN_LIST);
		EReference BASE_CONTAINER__INITIAL_WINDOW = (EReference) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__INITIAL_WINDOW);
		EReference BASE_CONTAINER__ENVIRONMENT = (EReference) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__ENVIRONMENT);
		EReference BASE_CONTAINER__ACTIONS = (EReference) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__ACTIONS);
		EAttribute BASE_CONTAINER__ARGUMENTS = (EAttribute) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__ARGUMENTS);
		EAttribute BASE_CONTAINER__CASCADES_THEME = (EAttribute) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__CASCADES_THEME);
		EAttribute BASE_CONTAINER__ENTRY_POINT_TYPE = (EAttribute) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__ENTRY_POINT_TYPE);
		EAttribute BASE_CONTAINER__PUBLISHER = (EAttribute) feature(BASE_CONTAINER, AppDescriptorPackage.BASE_CONTAINER__PUBLISHER);

		EClass CONTAINER = eClass(AppDescriptorPackage.CONTAINER);
		EReference CONTAINER__APP_DESCRIPTION = (EReference) feature(CONTAINER, AppDescriptorPackage.CONTAINER__APP_DESCRIPTION);
		EAttribute CONTAINER__PLATFORM_VERSION = (EAttribute) feature(CONTAINER, AppDescriptorPackage.CONTAINER__PLATFORM_VERSION);
		EAttribute CONTAINER__PLATFORM_ARCHITECTURE = (EAttribute) feature(CONTAINER, AppDescriptorPackage.CONTAINER__PLATFORM_ARCHITECTURE);
		EAttribute CONTAINER__CATEGORY = (EAttribute) feature(CONTAINER, AppDescriptorPackage.CONTAINER__CATEGORY);
		EReference CONTAINER__ASSETS = (EReference) feature(CONTAINER, AppDescriptorPackage.CONTAINER__ASSETS);

		EClass CONFIGURATION = eClass(AppDescriptorPackage.CONFIGURATION);
		EAttribute CONFIGURATION__NAME = (EAttribute) feature(CONFIGURATION, AppDescriptorPackage.CONFIGURATION__NAME);
		EReference CONFIGURATION__APP = (EReference) feature(CONFIGURATION, AppDescriptorPackage.CONFIGURATION__APP);

		/**
		 * getEStructuralFeature also counts inherited features. So APP_DESCRIPTOR__PACKAGE_NAME,
		 * 18, finds the nineteenth feature of the descriptor class: the 16 inherited ones, then
		 * CONFIGURATIONS and ENTRY_POINTS, then PACKAGE_NAME.
		 */
		EClass APP_DESCRIPTOR = eClass(AppDescriptorPackage.APP_DESCRIPTOR);
		EReference APP_DESCRIPTOR__CONFIGURATIONS = (EReference) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__CONFIGURATIONS);
		EReference APP_DESCRIPTOR__ENTRY_POINTS = (EReference) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__ENTRY_POINTS);
		EAttribute APP_DESCRIPTOR__PACKAGE_NAME = (EAttribute) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_NAME);
		EAttribute APP_DESCRIPTOR__PACKAGE_ID = (EAttribute) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_ID);
		EAttribute APP_DESCRIPTOR__PACKAGE_VERSION = (EAttribute) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_VERSION);
		EAttribute APP_DESCRIPTOR__PACKAGE_LOCALE = (EAttribute) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__PACKAGE_LOCALE);
		EAttribute APP_DESCRIPTOR__COPYRIGHT = (EAttribute) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__COPYRIGHT);
		EAttribute APP_DESCRIPTOR__BUILD_ID = (EAttribute) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__BUILD_ID);
		EAttribute APP_DESCRIPTOR__BUILD_ID_FILE = (EAttribute) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__BUILD_ID_FILE);
		EAttribute APP_DESCRIPTOR__AUTHOR_NAME = (EAttribute) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__AUTHOR_NAME);
		EAttribute APP_DESCRIPTOR__AUTHOR_ID = (EAttribute) feature(APP_DESCRIPTOR, AppDescriptorPackage.APP_DESCRIPTOR__AUTHOR_ID);

		/**
		 * ENTRY_POINT, ICON_LIST and SPLASH_SCREEN_LIST get only their EClass, since they declare
		 * no features of their own.
		 */
		EClass ENTRY_POINT = eClass(AppDescriptorPackage.ENTRY_POINT);

		EClass ASSET = eClass(AppDescriptorPackage.ASSET);
		EAttribute ASSET__SOURCE_PATH = (EAttribute) feature(ASSET, AppDescriptorPackage.ASSET__SOURCE_PATH);
		EAttribute ASSET__TARGET_PATH = (EAttribute) feature(ASSET, AppDescriptorPackage.ASSET__TARGET_PATH);
		EAttribute ASSET__TYPE = (EAttribute) feature(ASSET, AppDescriptorPackage.ASSET__TYPE);
		EAttribute ASSET__ENTRY = (EAttribute) feature(ASSET, AppDescriptorPackage.ASSET__ENTRY);
		EAttribute ASSET__PUBLIC = (EAttribute) feature(ASSET, AppDescriptorPackage.ASSET__PUBLIC);
		EReference ASSET__CONTAINER = (EReference) feature(ASSET, AppDescriptorPackage.ASSET__CONTAINER);

		EClass ACTION = eClass(AppDescriptorPackage.ACTION);
		EAttribute ACTION__ID = (EAttribute) feature(ACTION, AppDescriptorPackage.ACTION__ID);
		EAttribute ACTION__SYSTEM = (EAttribute) feature(ACTION, AppDescriptorPackage.ACTION__SYSTEM);

		EClass INITIAL_WINDOW = eClass(AppDescriptorPackage.INITIAL_WINDOW);
		EAttribute INITIAL_WINDOW__ORIENTATION = (EAttribute) feature(INITIAL_WINDOW, AppDescriptorPackage.INITIAL_WINDOW__ORIENTATION);
		EAttribute INITIAL_WINDOW__AUTO_ORIENTS = (EAttribute) feature(INITIAL_WINDOW, AppDescriptorPackage.INITIAL_WINDOW__AUTO_ORIENTS);
		EAttribute INITIAL_WINDOW__SYSTEM_CHROME = (EAttribute) feature(INITIAL_WINDOW, AppDescriptorPackage.INITIAL_WINDOW__SYSTEM_CHROME);

		EClass VARIABLE = eClass(AppDescriptorPackage.VARIABLE);
		EAttribute VARIABLE__NAME = (EAttribute) feature(VARIABLE, AppDescriptorPackage.VARIABLE__NAME);
		EAttribute VARIABLE__VALUE = (EAttribute) feature(VARIABLE, AppDescriptorPackage.VARIABLE__VALUE);

		EClass LOCALIZED = eClass(AppDescriptorPackage.LOCALIZED);
		EAttribute LOCALIZED__DEFAULT_VALUE = (EAttribute) feature(LOCALIZED, AppDescriptorPackage.LOCALIZED__DEFAULT_VALUE);
		EReference LOCALIZED__VALUES = (EReference) feature(LOCALIZED, AppDescriptorPackage.LOCALIZED__VALUES);

		EClass LOCAL_TEXT = eClass(AppDescriptorPackage.LOCAL_TEXT);
		EAttribute LOCAL_TEXT__KEY = (EAttribute) feature(LOCAL_TEXT, AppDescriptorPackage.LOCAL_TEXT__KEY);
		EAttribute LOCAL_TEXT__VALUE = (EAttribute) feature(LOCAL_TEXT, AppDescriptorPackage.LOCAL_TEXT__VALUE);

		EClass IMAGE_LIST = eClass(AppDescriptorPackage.IMAGE_LIST);
		EReference IMAGE_LIST__IMAGES = (EReference) feature(IMAGE_LIST, AppDescriptorPackage.IMAGE_LIST__IMAGES);

		EClass ICON_LIST = eClass(AppDescriptorPackage.ICON_LIST);

		EClass SPLASH_SCREEN_LIST = eClass(AppDescriptorPackage.SPLASH_SCREEN_LIST);

		/**
		 * The enum is fetched straight from the classifier list and cast to EEnum, because eClass
		 * would cast it to EClass and fail.
		 */
		EEnum ORIENTATION_KIND = (EEnum) eINSTANCE.getEClassifiers().get(AppDescriptorPackage.ORIENTATION_KIND);
	}

	/**
	 * The classifier ID is used as a list index, so an ID out of step with the package's
	 * classifier order returns the wrong classifier or fails on the cast.
	 */
	private static EClass eClass(int classifierID) {
		return (EClass) eINSTANCE.getEClassifiers().get(classifierID);
	}

	/**
	 * Returns Object so each caller casts to EAttribute or EReference itself;
	 * getEStructuralFeature gives null for an ID outside the class's feature range.
	 */
	private static Object feature(EClass eClass, int featureID) {
		return eClass.getEStructuralFeature(featureID);
	}
}
