/*
 * Holds the settings shared by the application and its configurations: a localized description, a
 * platform version and architecture, a category and a list of assets. The description and the
 * assets are contained objects, so setting them moves ownership to this object. The assets list is
 * created lazily and tied to each Asset's container reference, so adding or removing on either
 * side updates the other through eInverseAdd and eInverseRemove. The platform version keeps a
 * separate set flag, so an explicit null differs from never set. The reflective methods dispatch
 * on feature ids and fall back to BaseContainerImpl for all others.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.ASSET__CONTAINER;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.CONTAINER__APP_DESCRIPTION;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.CONTAINER__ASSETS;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.CONTAINER__CATEGORY;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.CONTAINER__PLATFORM_ARCHITECTURE;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.CONTAINER__PLATFORM_VERSION;

import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentWithInverseEList;
import org.eclipse.emf.ecore.util.InternalEList;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.appdescriptor.Localized;

/**
 * The application or one of its build configurations.
 */
public abstract class ContainerImpl extends BaseContainerImpl implements Container {

	/**
	 * Contained object; the field is assigned only in basicSet, so both the setter path and
	 * inverse removal go through it.
	 */
	protected Localized appDescription;

	protected String platformVersion;

	/**
	 * True after any setPlatformVersion call, even one with null, and false again only after
	 * unsetPlatformVersion; eIsSet reports this flag rather than testing the value.
	 */
	protected boolean platformVersionESet;

	protected String platformArchitecture;

	protected String category;

	protected EList<Asset> assets;

	protected ContainerImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.CONTAINER;
	}

	@Override
	public Localized getAppDescription() {
		return appDescription;
	}

	@Override
	public void setAppDescription(Localized newAppDescription) {
		// Passes the feature id with the current and the new description to setContained from the
		// superclass; the field itself is only written by basicSet below.
		setContained(CONTAINER__APP_DESCRIPTION, appDescription, newAppDescription);
	}

	@Override
	public String getPlatformVersion() {
		return platformVersion;
	}

	@Override
	public void setPlatformVersion(String newPlatformVersion) {
		String oldPlatformVersion = platformVersion;
		platformVersion = newPlatformVersion;
		boolean oldPlatformVersionESet = platformVersionESet;
		// The last notification argument marks whether this call changed the set state, so it is
		// true only on the first set after being unset. For example, setPlatformVersion(null) on a
		// fresh object leaves the value null but makes isSetPlatformVersion true and sends a SET
		// marked as a set-state change.
		platformVersionESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CONTAINER__PLATFORM_VERSION, oldPlatformVersion,
					platformVersion, !oldPlatformVersionESet));
	}

	@Override
	public void unsetPlatformVersion() {
		String oldPlatformVersion = platformVersion;
		boolean oldPlatformVersionESet = platformVersionESet;
		platformVersion = null;
		platformVersionESet = false;
		// The set-state change is reported only if the feature was set before, so calling unset
		// twice marks the change just once.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, CONTAINER__PLATFORM_VERSION, oldPlatformVersion,
					null, oldPlatformVersionESet));
	}

	@Override
	public boolean isSetPlatformVersion() {
		return platformVersionESet;
	}

	/**
	 * Private, so outside code changes the architecture only through eSet and eUnset; there is no
	 * set flag, and null means unset.
	 */
	private void setPlatformArchitecture(String newPlatformArchitecture) {
		String oldPlatformArchitecture = platformArchitecture;
		platformArchitecture = newPlatformArchitecture;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CONTAINER__PLATFORM_ARCHITECTURE,
					oldPlatformArchitecture, platformArchitecture));
	}

	@Override
	public String getCategory() {
		return category;
	}

	@Override
	public void setCategory(String newCategory) {
		String oldCategory = category;
		category = newCategory;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, CONTAINER__CATEGORY, oldCategory, category));
	}

	@Override
	public EList<Asset> getAssets() {
		// Created on first use; eIsSet reads the field directly so that asking does not create the
		// list.
		if (assets == null) {
			// The inverse feature id ASSET__CONTAINER makes the list set each added Asset's
			// container reference and clear it when the Asset is removed.
			assets = new EObjectContainmentWithInverseEList<Asset>(Asset.class, this, CONTAINER__ASSETS,
					ASSET__CONTAINER);
		}
		return assets;
	}

	@Override
	protected NotificationChain basicSet(int featureID, EObject newValue, NotificationChain msgs) {
		// Only the description is handled here; every other contained feature goes to the
		// superclass.
		if (featureID != CONTAINER__APP_DESCRIPTION) {
			return super.basicSet(featureID, newValue, msgs);
		}
		Localized oldAppDescription = appDescription;
		appDescription = (Localized) newValue;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, featureID,
					oldAppDescription, newValue);
			// Starts a chain when the caller passed none and otherwise appends, so the caller can
			// send all notifications together once the whole move is done.
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	@SuppressWarnings("unchecked")
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case CONTAINER__ASSETS:
			// Reached when an Asset sets its container from its own side; basicAdd adds it without
			// calling back into the Asset, which would otherwise loop.
			return ((InternalEList<InternalEObject>) (InternalEList<?>) getAssets()).basicAdd(otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		// The description was taken by another owner, so the field is cleared without touching the
		// departing object.
		case CONTAINER__APP_DESCRIPTION: return basicSet(featureID, null, msgs);
		case CONTAINER__ASSETS: return ((InternalEList<?>) getAssets()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case CONTAINER__APP_DESCRIPTION: return getAppDescription();
		case CONTAINER__PLATFORM_VERSION: return getPlatformVersion();
		case CONTAINER__PLATFORM_ARCHITECTURE: return platformArchitecture;
		case CONTAINER__CATEGORY: return getCategory();
		case CONTAINER__ASSETS: return getAssets();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case CONTAINER__APP_DESCRIPTION: setAppDescription((Localized) newValue); return;
		case CONTAINER__PLATFORM_VERSION: setPlatformVersion((String) newValue); return;
		case CONTAINER__PLATFORM_ARCHITECTURE: setPlatformArchitecture((String) newValue); return;
		case CONTAINER__CATEGORY: setCategory((String) newValue); return;
		// Reshapes the existing list in place to match the given one, so the feature keeps the
		// same contained list instance.
		case CONTAINER__ASSETS: ECollections.setEList(getAssets(), (List<Asset>) newValue); return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case CONTAINER__APP_DESCRIPTION: setAppDescription(null); return;
		// Goes through unsetPlatformVersion rather than setting null, so the set flag is cleared
		// as well.
		case CONTAINER__PLATFORM_VERSION: unsetPlatformVersion(); return;
		case CONTAINER__PLATFORM_ARCHITECTURE: setPlatformArchitecture(null); return;
		case CONTAINER__CATEGORY: setCategory(null); return;
		case CONTAINER__ASSETS: getAssets().clear(); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case CONTAINER__APP_DESCRIPTION: return appDescription != null;
		case CONTAINER__PLATFORM_VERSION: return isSetPlatformVersion();
		case CONTAINER__PLATFORM_ARCHITECTURE: return platformArchitecture != null;
		case CONTAINER__CATEGORY: return category != null;
		// A list that was never created counts as unset, and so does an empty one.
		case CONTAINER__ASSETS: return assets != null && !assets.isEmpty();
		}
		return super.eIsSet(featureID);
	}
}
