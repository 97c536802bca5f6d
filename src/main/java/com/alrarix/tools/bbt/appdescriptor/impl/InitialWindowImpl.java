/*
 * Describes how the application window starts, through an orientation, an auto-orient switch and a
 * system chrome string. Orientation and auto-orient each pair a value with a set flag, so a value
 * equal to its default can still count as set; the system chrome treats null as unset. Setters
 * raise the flag and notify, unset methods restore the default and clear the flag, and the
 * reflective eGet, eSet, eUnset and eIsSet route feature ids to these methods.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.INITIAL_WINDOW__AUTO_ORIENTS;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.INITIAL_WINDOW__ORIENTATION;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.INITIAL_WINDOW__SYSTEM_CHROME;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.InitialWindow;
import com.alrarix.tools.bbt.appdescriptor.OrientationKind;

/**
 * How the application window starts.
 */
public class InitialWindowImpl extends MinimalEObjectImpl.Container implements InitialWindow {

	protected static final OrientationKind ORIENTATION_EDEFAULT = OrientationKind.DEFAULT;

	/**
	 * Never null: setOrientation turns null into ORIENTATION_EDEFAULT and unsetOrientation
	 * restores it.
	 */
	protected OrientationKind orientation = ORIENTATION_EDEFAULT;

	/**
	 * Records whether orientation was explicitly set; eIsSet reports this flag instead of
	 * comparing the value with the default.
	 */
	protected boolean orientationESet;

	protected boolean autoOrients;

	/**
	 * Needed because false is both the primitive default and a valid choice; only this flag tells
	 * the two apart.
	 */
	protected boolean autoOrientsESet;

	protected String systemChrome;

	protected InitialWindowImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.INITIAL_WINDOW;
	}

	@Override
	public OrientationKind getOrientation() {
		return orientation;
	}

	@Override
	public void setOrientation(OrientationKind newOrientation) {
		OrientationKind oldOrientation = orientation;
		// For example, setOrientation(null) stores OrientationKind.DEFAULT yet still raises
		// orientationESet, so isSetOrientation returns true.
		orientation = (newOrientation == null) ? ORIENTATION_EDEFAULT : newOrientation;
		boolean oldOrientationESet = orientationESet;
		orientationESet = true;
		// The final argument is true only when this call moves the feature from unset to set.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, INITIAL_WINDOW__ORIENTATION, oldOrientation,
					orientation, !oldOrientationESet));
	}

	@Override
	public void unsetOrientation() {
		OrientationKind oldOrientation = orientation;
		boolean oldOrientationESet = orientationESet;
		orientation = ORIENTATION_EDEFAULT;
		orientationESet = false;
		// Reports a set-state change only if the feature had been set, and gives the default as
		// the new value.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, INITIAL_WINDOW__ORIENTATION, oldOrientation,
					ORIENTATION_EDEFAULT, oldOrientationESet));
	}

	@Override
	public boolean isSetOrientation() {
		return orientationESet;
	}

	@Override
	public boolean isAutoOrients() {
		return autoOrients;
	}

	@Override
	public void setAutoOrients(boolean newAutoOrients) {
		boolean oldAutoOrients = autoOrients;
		autoOrients = newAutoOrients;
		boolean oldAutoOrientsESet = autoOrientsESet;
		autoOrientsESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, INITIAL_WINDOW__AUTO_ORIENTS, oldAutoOrients,
					autoOrients, !oldAutoOrientsESet));
	}

	@Override
	public void unsetAutoOrients() {
		boolean oldAutoOrients = autoOrients;
		boolean oldAutoOrientsESet = autoOrientsESet;
		// Restores the primitive default false and clears the flag, so afterwards both
		// isAutoOrients and isSetAutoOrients return false.
		autoOrients = false;
		autoOrientsESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, INITIAL_WINDOW__AUTO_ORIENTS, oldAutoOrients,
					false, oldAutoOrientsESet));
	}

	@Override
	public boolean isSetAutoOrients() {
		return autoOrientsESet;
	}

	@Override
	public String getSystemChrome() {
		return systemChrome;
	}

	@Override
	public void setSystemChrome(String newSystemChrome) {
		String oldSystemChrome = systemChrome;
		systemChrome = newSystemChrome;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, INITIAL_WINDOW__SYSTEM_CHROME, oldSystemChrome,
					systemChrome));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case INITIAL_WINDOW__ORIENTATION: return getOrientation();
		case INITIAL_WINDOW__AUTO_ORIENTS: return isAutoOrients();
		case INITIAL_WINDOW__SYSTEM_CHROME: return getSystemChrome();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case INITIAL_WINDOW__ORIENTATION: setOrientation((OrientationKind) newValue); return;
		// Goes through setAutoOrients, so even storing false marks the feature as set.
		case INITIAL_WINDOW__AUTO_ORIENTS: setAutoOrients((Boolean) newValue); return;
		case INITIAL_WINDOW__SYSTEM_CHROME: setSystemChrome((String) newValue); return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case INITIAL_WINDOW__ORIENTATION: unsetOrientation(); return;
		case INITIAL_WINDOW__AUTO_ORIENTS: unsetAutoOrients(); return;
		// This feature has no flag, so unsetting it just writes null.
		case INITIAL_WINDOW__SYSTEM_CHROME: setSystemChrome(null); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case INITIAL_WINDOW__ORIENTATION: return isSetOrientation();
		case INITIAL_WINDOW__AUTO_ORIENTS: return isSetAutoOrients();
		case INITIAL_WINDOW__SYSTEM_CHROME: return systemChrome != null;
		}
		return super.eIsSet(featureID);
	}
}
