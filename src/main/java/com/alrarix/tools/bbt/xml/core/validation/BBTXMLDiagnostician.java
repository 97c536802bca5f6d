/*
 * Diagnostician built with the default constructor, so it consults the global validator registry,
 * exposed as one shared instance for descriptor validation.
 */
package com.alrarix.tools.bbt.xml.core.validation;

import org.eclipse.emf.ecore.util.Diagnostician;

/**
 * Validates descriptor models with the validators of the global registry, passing the caller's
 * context map to them.
 */
public class BBTXMLDiagnostician extends Diagnostician {

    /** The shared instance (hides {@link Diagnostician#INSTANCE}). */
    public static final BBTXMLDiagnostician INSTANCE = new BBTXMLDiagnostician();

    public BBTXMLDiagnostician() {
        super();
    }
}
