/*
 * Holds what the application and each entry point share; Container builds on it, and through
 * Container so do AppDescriptor and Configuration, as does EntryPoint directly. Images come in two
 * shapes. One is the icon and splash screen lists. The other is a legacy splash screen kept as one
 * Localized text holding several paths, which getSplashScreens and setSplashScreens read and write
 * per language.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * What the application and its entry points have in common: name, images, initial window,
 * environment and permissions.
 */
public interface BaseContainer extends EObject {

	Localized getAppName();

	void setAppName(Localized value);

	/**
	 * The icon list and the splash screen list are separate ImageList objects, each with its own
	 * list of Localized paths.
	 */
	IconList getIconList();

	void setIconList(IconList value);

	/** The legacy splash screens: several paths in one localized text, see {@link #getSplashScreens(String)}. */
	Localized getSplashScreen();

	void setSplashScreen(Localized value);

	SplashScreenList getSplashScreenList();

	void setSplashScreenList(SplashScreenList value);

	InitialWindow getInitialWindow();

	void setInitialWindow(InitialWindow value);

	EList<Variable> getEnvironment();

	/** The permissions. */
	EList<Action> getActions();

	String getCascadesTheme();

	void setCascadesTheme(String value);

	/**
	 * The paths of the legacy splash screen text for a language, the first being the primary one.
	 *
	 * @param language the language, or {@code null} for the default value
	 * @return a new list, empty if there is no such text
	 */
	EList<String> getSplashScreens(String language);

	/**
	 * Stores the paths as the legacy splash screen text for a language, creating the text on
	 * demand; an empty list removes the value.
	 *
	 * @param language the language, or {@code null} for the default value
	 */
	void setSplashScreens(String language, EList<String> paths);

	/** @return the first action with this id, or {@code null} */
	Action getAction(String id);
}
