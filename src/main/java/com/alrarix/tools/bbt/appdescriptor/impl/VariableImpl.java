/*
 * EMF model object that holds a name and a value as two plain strings. Each setter stores the new
 * value and then, only when some adapter listens, sends a SET notification that carries the old
 * and new values. The reflective eGet, eSet, eUnset and eIsSet switch on feature IDs and route to
 * those accessors, and any other ID goes to the superclass. A feature counts as set exactly when
 * its field is non-null, so unsetting means setting null.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.VARIABLE__NAME;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.VARIABLE__VALUE;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Variable;

/**
 * An environment variable.
 */
public class VariableImpl extends MinimalEObjectImpl.Container implements Variable {

	protected String name;

	protected String value;

	protected VariableImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.VARIABLE;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		// The old value is saved before the assignment so the notification can report both values;
		// the check means no notification object is built when nobody receives it.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, VARIABLE__NAME, oldName, name));
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String newValue) {
		String oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, VARIABLE__VALUE, oldValue, value));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case VARIABLE__NAME: return getName();
		case VARIABLE__VALUE: return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		// The cast throws ClassCastException for a non-String value, and this happens before any
		// field changes.
		case VARIABLE__NAME: setName((String) newValue); return;
		case VARIABLE__VALUE: setValue((String) newValue); return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case VARIABLE__NAME: setName(null); return;
		case VARIABLE__VALUE: setValue(null); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case VARIABLE__NAME: return name != null;
		case VARIABLE__VALUE: return value != null;
		}
		return super.eIsSet(featureID);
	}
}
