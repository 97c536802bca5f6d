/*
 * Keeps an ordered containment list of Localized images, created lazily. addImage is a shortcut
 * that builds a Localized for one path and appends it. The reflective methods expose the list as
 * the single feature IMAGE_LIST__IMAGES, and subclasses only choose the EClass.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.IMAGE_LIST__IMAGES;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorFactory;
import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.ImageList;
import com.alrarix.tools.bbt.appdescriptor.Localized;

/**
 * A list of images, each a localized path.
 */
public abstract class ImageListImpl extends MinimalEObjectImpl.Container implements ImageList {

	protected EList<Localized> images;

	protected ImageListImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.IMAGE_LIST;
	}

	@Override
	public EList<Localized> getImages() {
		if (images == null) {
			// Containment list: adding a Localized makes this object its container, and removing
			// one detaches it.
			images = new EObjectContainmentEList<Localized>(Localized.class, this, IMAGE_LIST__IMAGES);
		}
		return images;
	}

	/**
	 * Each call creates a new Localized, so addImage(null, "a.png") followed by addImage("fr",
	 * "b.png") gives two images, not one image with a French translation.
	 */
	@Override
	public Localized addImage(String language, String path) {
		Localized result = AppDescriptorFactory.eINSTANCE.createLocalized();
		// A null language stores the path as the default value; any other language makes the path
		// the only entry of the values map under that language.
		if (language == null) {
			result.setDefaultValue(path);
		} else {
			result.getValues().put(language, path);
		}
		getImages().add(result);
		return result;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		// Called when a contained image is taken by another owner; basicRemove drops it without
		// notifying the image back.
		case IMAGE_LIST__IMAGES: return ((InternalEList<?>) getImages()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case IMAGE_LIST__IMAGES: return getImages();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case IMAGE_LIST__IMAGES:
			// Clears before adding, so afterwards the list holds exactly the given images in their
			// given order.
			getImages().clear();
			getImages().addAll((Collection<? extends Localized>) newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case IMAGE_LIST__IMAGES: getImages().clear(); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		// Reads the field so the check never creates the list; an empty list counts as unset.
		case IMAGE_LIST__IMAGES: return images != null && !images.isEmpty();
		}
		return super.eIsSet(featureID);
	}
}
