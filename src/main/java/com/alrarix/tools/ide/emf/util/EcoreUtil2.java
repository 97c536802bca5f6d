/*
 * Walks up the containment chain of an EObject to find the nearest object of a given EClass.
 */
package com.alrarix.tools.ide.emf.util;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Containment tree lookups missing from EcoreUtil.
 */
public final class EcoreUtil2 {

    private EcoreUtil2() {
    }

    /**
     * The first of object and its containers that is an instance of type, or null.
     */
    public static EObject getAncestorOfType(EObject object, EClass type) {
        EObject result = object;
        // The walk starts with object itself, so an instance of type returns itself. A null
        // object, or reaching the top of the chain, gives null.
        while (result != null && !type.isInstance(result)) {
            result = result.eContainer();
        }
        return result;
    }
}
