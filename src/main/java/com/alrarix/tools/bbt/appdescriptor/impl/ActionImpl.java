/*
 * Stores a permission's id and system flag in fields and exposes them both through typed accessors
 * and through EMF's reflective eGet, eSet, eUnset and eIsSet. The reflective methods switch on the
 * ACTION__ feature IDs and pass any other ID to the superclass. Each setter fires a SET
 * notification with the old and new value when listeners are attached.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.ACTION__ID;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.ACTION__SYSTEM;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

import com.alrarix.tools.bbt.appdescriptor.Action;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;

/**
 * A permission.
 */
public class ActionImpl extends MinimalEObjectImpl.Container implements Action {

	protected String id;

	protected boolean system;

	/**
	 * Protected: instances come from AppDescriptorFactory.createAction or the factory's reflective
	 * create.
	 */
	protected ActionImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.ACTION;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String newId) {
		String oldId = id;
		id = newId;
		// eNotificationRequired is false while no adapters are attached, and then no notification
		// object is built.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ACTION__ID, oldId, id));
	}

	@Override
	public boolean isSystem() {
		return system;
	}

	@Override
	public void setSystem(boolean newSystem) {
		boolean oldSystem = system;
		system = newSystem;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ACTION__SYSTEM, oldSystem, system));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case ACTION__ID: return getId();
		case ACTION__SYSTEM: return isSystem();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case ACTION__ID: setId((String) newValue); return;
		// The Boolean cast unboxes, so a null value passed for the system flag throws
		// NullPointerException.
		case ACTION__SYSTEM: setSystem((Boolean) newValue); return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		// Unsetting puts both fields back to their defaults, null and false, through the setters,
		// so listeners receive a SET notification rather than UNSET.
		case ACTION__ID: setId(null); return;
		case ACTION__SYSTEM: setSystem(false); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case ACTION__ID: return id != null;
		// The system flag counts as set only when true, since false is its default; a permission
		// with system false looks like one that never had the flag.
		case ACTION__SYSTEM: return system;
		}
		return super.eIsSet(featureID);
	}
}
