package com.alrarix.tools.bbt.appdescriptor.util;

import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;

/**
 * Chooses which constraints validation checks.
 */
public interface ConstraintFilter {

	/**
	 * @param object the object to check
	 * @param constraintOwnerType the class that declares the constraint
	 * @param constraint the name of the constraint
	 * @return whether the constraint is to be checked on the object
	 */
	boolean shouldCheck(EObject object, EClassifier constraintOwnerType, String constraint);
}
