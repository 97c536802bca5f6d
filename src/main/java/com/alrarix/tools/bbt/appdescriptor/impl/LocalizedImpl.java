/*
 * Holds a text as an optional default value plus a map from language to translation. The map is an
 * EcoreEMap whose entries are contained LocalTextImpl objects under the feature LOCALIZED__VALUES,
 * created on first access. ImageListImpl.addImage fills either the default or one map entry. The
 * reflective methods expose both features and return the map either as the EMap of entries or as a
 * plain java.util.Map, depending on what the caller asks for.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.LOCALIZED__DEFAULT_VALUE;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.LOCALIZED__VALUES;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.Localized;

/**
 * A text with translations.
 */
public class LocalizedImpl extends MinimalEObjectImpl.Container implements Localized {

	/**
	 * Null means unset; there is no separate set flag.
	 */
	protected String defaultValue;

	protected EMap<String, String> values;

	protected LocalizedImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.LOCALIZED;
	}

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(String newDefaultValue) {
		String oldDefaultValue = defaultValue;
		defaultValue = newDefaultValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LOCALIZED__DEFAULT_VALUE, oldDefaultValue,
					defaultValue));
	}

	@Override
	public EMap<String, String> getValues() {
		if (values == null) {
			// Entries are built from the LOCAL_TEXT EClass as LocalTextImpl instances and
			// contained by this object, so each entry's eContainer is this Localized.
			values = new EcoreEMap<String, String>(AppDescriptorPackage.Literals.LOCAL_TEXT, LocalTextImpl.class, this,
					LOCALIZED__VALUES);
		}
		return values;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
		// Detaches an entry taken by another owner without notifying that entry back.
		case LOCALIZED__VALUES: return ((InternalEList<?>) getValues()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case LOCALIZED__DEFAULT_VALUE: return getDefaultValue();
		// With coreType true the caller gets the EMap itself, a list of LocalTextImpl entries,
		// which LocalTextImpl.getEMap relies on; otherwise the caller gets the java.util.Map view
		// of the same entries.
		case LOCALIZED__VALUES: return coreType ? getValues() : getValues().map();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case LOCALIZED__DEFAULT_VALUE: setDefaultValue((String) newValue); return;
		// Goes through the map's own Setting interface, so the whole content is replaced by one
		// call.
		case LOCALIZED__VALUES: ((EStructuralFeature.Setting) getValues()).set(newValue); return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case LOCALIZED__DEFAULT_VALUE: setDefaultValue(null); return;
		case LOCALIZED__VALUES: getValues().clear(); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case LOCALIZED__DEFAULT_VALUE: return defaultValue != null;
		// Checks the field so that asking never creates the map; an empty map counts as unset.
		case LOCALIZED__VALUES: return values != null && !values.isEmpty();
		}
		return super.eIsSet(featureID);
	}
}
