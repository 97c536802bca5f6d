/*
 * Declares how image paths in a descriptor are checked and measured: validateImage reports a
 * failed load as a warning in the diagnostic chain, and getSize gives width and height in pixels,
 * or null when the image cannot be loaded.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import org.eclipse.emf.common.util.DiagnosticChain;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Checks image files named in a descriptor. Paths are resolved against the nearest container of
 * the owner.
 */
public interface ImageValidator {

	/**
	 * @return whether the image can be loaded; if not, a warning is added to the diagnostics
	 */
	boolean validateImage(EObject owner, EStructuralFeature feature, String path, DiagnosticChain diagnostics);

	/** @return the image size, or {@code null} if it cannot be loaded */
	Size getSize(EObject owner, EStructuralFeature feature, String path);

	/** The size of an image, in pixels. */
	interface Size {
		int getWidth();

		int getHeight();
	}
}
