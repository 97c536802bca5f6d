/*
 * Model class for a list of splash screen images: it takes all of its list behaviour from
 * ImageListImpl and only reports its own EClass.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import org.eclipse.emf.ecore.EClass;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.SplashScreenList;

/**
 * The splash screens.
 */
public class SplashScreenListImpl extends ImageListImpl implements SplashScreenList {

	protected SplashScreenListImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.SPLASH_SCREEN_LIST;
	}
}
