/*
 * Base of IconList and SplashScreenList: an ordered list of Localized paths, one per image with
 * its translations; addImage appends one built from a language and a path.
 */
package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A list of images, each a localized path.
 */
public interface ImageList extends EObject {

	EList<Localized> getImages();

	/**
	 * Appends a new image.
	 *
	 * @param language the language of the path, or {@code null} for the default value
	 * @return the new image
	 */
	Localized addImage(String language, String path);
}
