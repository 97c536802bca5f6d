/*
 * A text with a default value and a map from language to translated text; the map's entries are
 * the model's LocalText objects.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;

/**
 * A text with translations.
 */
public interface Localized extends EObject {

	/** @return the text for the default language */
	String getDefaultValue();

	void setDefaultValue(String value);

	/** @return the translations by language; the entries are {@code LocalTextImpl}s */
	EMap<String, String> getValues();
}
