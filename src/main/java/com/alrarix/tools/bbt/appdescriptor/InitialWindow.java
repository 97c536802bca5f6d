/*
 * Start-up settings of the application window. Orientation and auto-orient are unsettable, so
 * leaving them out differs from giving the default value, while system chrome is a plain string.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.EObject;

/**
 * How the application window starts.
 */
public interface InitialWindow extends EObject {

	OrientationKind getOrientation();

	void setOrientation(OrientationKind value);

	void unsetOrientation();

	boolean isSetOrientation();

	boolean isAutoOrients();

	void setAutoOrients(boolean value);

	void unsetAutoOrients();

	boolean isSetAutoOrients();

	String getSystemChrome();

	void setSystemChrome(String value);
}
