/*
 * Models a named configuration that adds a name and an owning AppDescriptor to the fields
 * inherited from ContainerImpl. The owner is not a stored field but the EMF container, recognised
 * by the container feature id CONFIGURATION__APP. eInverseAdd, eInverseRemove and
 * eBasicRemoveFromContainerFeature keep it in step with the AppDescriptor's configurations list,
 * so a change on either side updates the other. The reflective eGet, eSet, eUnset and eIsSet
 * handle the two local features and pass every other feature id to ContainerImpl.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.APP_DESCRIPTOR__CONFIGURATIONS;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.CONFIGURATION__APP;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.CONFIGURATION__NAME;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Configuration;

/**
 * A build configuration.
 */
public class ConfigurationImpl extends ContainerImpl implements Configuration {

	/**
	 * Null means unset for eIsSet; there is no separate set flag, so setName(null) and eUnset give
	 * the same state.
	 */
	protected String name;

	protected ConfigurationImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.CONFIGURATION;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CONFIGURATION__NAME, oldName, name));
	}

	@Override
	public AppDescriptor getApp() {
		// The object may be contained through some other feature, so the container only counts as
		// the app when the container feature id matches; otherwise the result is null.
		return (eContainerFeatureID() == CONFIGURATION__APP) ? (AppDescriptor) eInternalContainer() : null;
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case CONFIGURATION__APP:
			// Leaving the previous container first keeps the configuration in at most one
			// container; the removal notifications are added to the chain that goes back to the
			// caller.
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			return eBasicSetContainer(otherEnd, CONFIGURATION__APP, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case CONFIGURATION__APP: return eBasicSetContainer(null, CONFIGURATION__APP, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
		case CONFIGURATION__APP:
			// Asks the owning AppDescriptor to drop this object from its configurations list,
			// which is the opposite end of the app reference.
			return eInternalContainer().eInverseRemove(this, APP_DESCRIPTOR__CONFIGURATIONS, AppDescriptor.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case CONFIGURATION__NAME: return getName();
		case CONFIGURATION__APP: return getApp();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case CONFIGURATION__NAME: setName((String) newValue); return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case CONFIGURATION__NAME: setName(null); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case CONFIGURATION__NAME: return name != null;
		// Derived from the container, so this is true exactly when getApp finds an AppDescriptor
		// owner.
		case CONFIGURATION__APP: return getApp() != null;
		}
		return super.eIsSet(featureID);
	}
}
