/*
 * Creates the objects of the descriptor model. The reflective create method maps a class's
 * classifier ID to the matching typed create method, which is how EMF obtains an object for a meta
 * class. Each typed method returns a new, empty implementation object.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.EntryPoint;
import com.alrarix.tools.bbt.appdescriptor.IconList;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.Localized;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;
import com.alrarix.tools.bbt.appdescriptor.Variable;

/**
 * The factory of the application descriptor model.
 */
public class AppDescriptorFactoryImpl extends EFactoryImpl implements AppDescriptorFactory {

	/** @return the factory; called once, by {@link AppDescriptorFactory#eINSTANCE} */
	public static AppDescriptorFactory init() {
		// Each call builds a new factory; AppDescriptorFactory.eINSTANCE keeps the one made when
		// that interface is initialized.
		return new AppDescriptorFactoryImpl();
	}

	@Override
	public EObject create(EClass eClass) {
		// The switch uses the classifier IDs of AppDescriptorPackage, so passing
		// AppDescriptorPackage.Literals.ASSET yields a new AssetImpl.
		switch (eClass.getClassifierID()) {
		case AppDescriptorPackage.CONFIGURATION: return createConfiguration();
		case AppDescriptorPackage.APP_DESCRIPTOR: return createAppDescriptor();
		case AppDescriptorPackage.ENTRY_POINT: return createEntryPoint();
		case AppDescriptorPackage.ASSET: return createAsset();
		case AppDescriptorPackage.ACTION: return createAction();
		case AppDescriptorPackage.INITIAL_WINDOW: return createInitialWindow();
		case AppDescriptorPackage.VARIABLE: return createVariable();
		case AppDescriptorPackage.LOCALIZED: return createLocalized();
		// LocalText has no typed create method or model interface here, so its implementation is
		// built directly; these objects are the entries of Localized.getValues.
		case AppDescriptorPackage.LOCAL_TEXT: return new LocalTextImpl();
		case AppDescriptorPackage.ICON_LIST: return createIconList();
		case AppDescriptorPackage.SPLASH_SCREEN_LIST: return createSplashScreenList();
		// BASE_CONTAINER, CONTAINER, IMAGE_LIST and ORIENTATION_KIND have no case, so asking for
		// any of them throws, as does any class from another package.
		default:
			throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public AppDescriptor createAppDescriptor() {
		return new AppDescriptorImpl();
	}

	@Override
	public Configuration createConfiguration() {
		return new ConfigurationImpl();
	}

	@Override
	public EntryPoint createEntryPoint() {
		return new EntryPointImpl();
	}

	@Override
	public Asset createAsset() {
		return new AssetImpl();
	}

	@Override
	public Action createAction() {
		return new ActionImpl();
	}

	@Override
	public InitialWindow createInitialWindow() {
		return new InitialWindowImpl();
	}

	@Override
	public Variable createVariable() {
		return new VariableImpl();
	}

	@Override
	public Localized createLocalized() {
		return new LocalizedImpl();
	}

	@Override
	public IconList createIconList() {
		return new IconListImpl();
	}

	@Override
	public SplashScreenList createSplashScreenList() {
		return new SplashScreenListImpl();
	}
}
