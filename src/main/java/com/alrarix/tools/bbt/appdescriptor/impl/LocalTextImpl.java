/*
 * One entry of the values map kept by LocalizedImpl, pairing a language key with a text and
 * caching the key's hash for the map's lookups. Key and value changes send notifications like
 * other features, and setValue returns the previous value as a map entry must. getEMap climbs to
 * the owning map through the containment feature. A null key or value counts as unset.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.LOCAL_TEXT__KEY;
import static com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage.LOCAL_TEXT__VALUE;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;

/**
 * A translation of a {@link com.alrarix.tools.bbt.appdescriptor.Localized}: an entry of its
 * values map, from language to text.
 */
public class LocalTextImpl extends MinimalEObjectImpl.Container implements BasicEMap.Entry<String, String> {

	protected String key;

	protected String value;

	/**
	 * -1 marks the hash as not yet computed.
	 */
	protected int hash = -1;

	protected LocalTextImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.LOCAL_TEXT;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setKey(String newKey) {
		String oldKey = key;
		key = newKey;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LOCAL_TEXT__KEY, oldKey, key));
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String setValue(String newValue) {
		String oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LOCAL_TEXT__VALUE, oldValue, value));
		// Returns the replaced value, as Map.Entry.setValue requires.
		return oldValue;
	}

	@Override
	public int getHash() {
		if (hash == -1) {
			// A null key hashes to 0. Because -1 is the marker, a key whose hashCode is -1 is
			// computed again on every call, always with the same result.
			hash = (key == null) ? 0 : key.hashCode();
		}
		return hash;
	}

	@Override
	public void setHash(int hash) {
		// Lets the owning map store a hash it has already computed, replacing the cached one.
		this.hash = hash;
	}

	/** @return the map I am an entry of, or {@code null} */
	@SuppressWarnings("unchecked")
	public EMap<String, String> getEMap() {
		EObject container = eContainer();
		// Reads the container's feature that holds this entry; the cast expects that feature to
		// yield the map itself, as LocalizedImpl does for its values when asked for the core type,
		// which is the default for this form of eGet.
		return (container == null) ? null : (EMap<String, String>) container.eGet(eContainmentFeature());
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case LOCAL_TEXT__KEY: return getKey();
		case LOCAL_TEXT__VALUE: return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case LOCAL_TEXT__KEY: setKey((String) newValue); return;
		case LOCAL_TEXT__VALUE: setValue((String) newValue); return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case LOCAL_TEXT__KEY: setKey(null); return;
		case LOCAL_TEXT__VALUE: setValue(null); return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case LOCAL_TEXT__KEY: return key != null;
		case LOCAL_TEXT__VALUE: return value != null;
		}
		return super.eIsSet(featureID);
	}
}
