/*
 * Creates the descriptor model's objects. eINSTANCE is the shared factory, built once by
 * AppDescriptorFactoryImpl.init when this interface is initialized, and each create method returns
 * a new, empty object.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EFactory;

import com.alrarix.tools.bbt.appdescriptor.impl.AppDescriptorFactoryImpl;

/**
 * The factory of the application descriptor model.
 */
public interface AppDescriptorFactory extends EFactory {

	AppDescriptorFactory eINSTANCE = AppDescriptorFactoryImpl.init();

	AppDescriptor createAppDescriptor();

	Configuration createConfiguration();

	EntryPoint createEntryPoint();

	Asset createAsset();

	Action createAction();

	InitialWindow createInitialWindow();

	Variable createVariable();

	Localized createLocalized();

	IconList createIconList();

	SplashScreenList createSplashScreenList();
}
