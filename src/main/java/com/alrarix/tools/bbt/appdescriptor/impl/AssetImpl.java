/*
 * Holds one packaged asset's paths, type and two flags, and keeps its link to the Container that
 * lists it in its assets. Each setter stores the value and, when listeners are attached, sends a
 * SET notification carrying the old and new values. The eInverseAdd, eInverseRemove and
 * eBasicRemoveFromContainerFeature overrides form the child side of the two-way assets/container
 * link, so a Container's assets list and getContainer stay in step. eGet, eSet, eUnset and eIsSet
 * route reflective access by feature ID to the same fields and methods.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.ASSET__CONTAINER;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.ASSET__ENTRY;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.ASSET__PUBLIC;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.ASSET__SOURCE_PATH;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.ASSET__TARGET_PATH;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.ASSET__TYPE;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.CONTAINER__ASSETS;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Asset;

/**
 * A file packaged with the application.
 */
public class AssetImpl extends MinimalEObjectImpl.Container implements Asset {

	protected String sourcePath;

	protected String targetPath;

	protected String type;

	protected boolean entry;

	/**
	 * The underscore is needed because public is a Java keyword; the field is reached through
	 * isPublic and setPublic.
	 */
	protected boolean public_;

	protected AssetImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.ASSET;
	}

	@Override
	public String getSourcePath() {
		return sourcePath;
	}

	@Override
	public void setSourcePath(String newSourcePath) {
		String oldSourcePath = sourcePath;
		sourcePath = newSourcePath;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ASSET__SOURCE_PATH, oldSourcePath, sourcePath));
	}

	@Override
	public String getTargetPath() {
		return targetPath;
	}

	@Override
	public void setTargetPath(String newTargetPath) {
		String oldTargetPath = targetPath;
		targetPath = newTargetPath;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ASSET__TARGET_PATH, oldTargetPath, targetPath));
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String newType) {
		String oldType = type;
		type = newType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ASSET__TYPE, oldType, type));
	}

	@Override
	public boolean isEntry() {
		return entry;
	}

	@Override
	public void setEntry(boolean newEntry) {
		boolean oldEntry = entry;
		entry = newEntry;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ASSET__ENTRY, oldEntry, entry));
	}

	@Override
	public boolean isPublic() {
		return public_;
	}

	@Override
	public void setPublic(boolean newPublic) {
		boolean oldPublic = public_;
		public_ = newPublic;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, ASSET__PUBLIC, oldPublic, public_));
	}

	@Override
	public com.alrarix.tools.bbt.appdescriptor.Container getContainer() {
		// Returns the holder only while this asset is contained through the container feature; an
		// asset held by any other containment reports null.
		return (eContainerFeatureID() == ASSET__CONTAINER)
				? (com.alrarix.tools.bbt.appdescriptor.Container) eInternalContainer() : null;
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		case ASSET__CONTAINER:
			// Leaving any current container first keeps an asset in one Container's assets at a
			// time.
			if (eInternalContainer() != null)
				msgs = eBasicRemoveFromContainer(msgs);
			return eBasicSetContainer(otherEnd, ASSET__CONTAINER, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		// Called when the Container drops this asset, so only the container link is cleared.
		case ASSET__CONTAINER: return eBasicSetContainer(null, ASSET__CONTAINER, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eBasicRemoveFromContainerFeature(NotificationChain msgs) {
		switch (eContainerFeatureID()) {
		case ASSET__CONTAINER:
			// When this asset is moved elsewhere, the old Container is asked to drop it from its
			// assets list, which keeps that list in step.
			return eInternalContainer().eInverseRemove(this, CONTAINER__ASSETS,
					com.alrarix.tools.bbt.appdescriptor.Container.class, msgs);
		}
		return super.eBasicRemoveFromContainerFeature(msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case ASSET__SOURCE_PATH: return getSourcePath();
		case ASSET__TARGET_PATH: return getTargetPath();
		case ASSET__TYPE: return getType();
		// The boolean flags are boxed for the reflective API.
		case ASSET__ENTRY: return isEntry();
		case ASSET__PUBLIC: return isPublic();
		case ASSET__CONTAINER: return getContainer();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		// container has no case here, since it changes only through the Container's assets list.
		switch (featureID) {
		case ASSET__SOURCE_PATH: setSourcePath((String) newValue); return;
		case ASSET__TARGET_PATH: setTargetPath((String) newValue); return;
		case ASSET__TYPE: setType((String) newValue); return;
		case ASSET__ENTRY: setEntry((Boolean) newValue); return;
		case ASSET__PUBLIC: setPublic((Boolean) newValue); return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case ASSET__SOURCE_PATH: setSourcePath(null); return;
		case ASSET__TARGET_PATH: setTargetPath(null); return;
		case ASSET__TYPE: setType(null); return;
		// Unsetting a flag restores false, its default.
		case ASSET__ENTRY: setEntry(false); return;
		case ASSET__PUBLIC: setPublic(false); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case ASSET__SOURCE_PATH: return sourcePath != null;
		case ASSET__TARGET_PATH: return targetPath != null;
		case ASSET__TYPE: return type != null;
		// A flag counts as set only when true, so false is reported like an untouched value.
		case ASSET__ENTRY: return entry;
		case ASSET__PUBLIC: return public_;
		case ASSET__CONTAINER: return getContainer() != null;
		}
		return super.eIsSet(featureID);
	}
}
