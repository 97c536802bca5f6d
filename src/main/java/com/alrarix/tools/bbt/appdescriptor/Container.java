/*
 * Adds to BaseContainer what only the application and its configurations have: a description,
 * platform version and architecture, category and the asset list.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.EList;

/**
 * The application or one of its build configurations: what owns assets.
 */
public interface Container extends BaseContainer {

	Localized getAppDescription();

	void setAppDescription(Localized value);

	/** @return the required platform version, e.g. {@code 1.0.6}; unset means the current one */
	String getPlatformVersion();

	void setPlatformVersion(String value);

	/**
	 * The platform version is unsettable, so leaving it unset is told apart from giving an
	 * explicit value.
	 */
	void unsetPlatformVersion();

	boolean isSetPlatformVersion();

	/** @return the category id ({@code core.media}, {@code core.games}) or {@code null} */
	String getCategory();

	void setCategory(String value);

	EList<Asset> getAssets();
}
