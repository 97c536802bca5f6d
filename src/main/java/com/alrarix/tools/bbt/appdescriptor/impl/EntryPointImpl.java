/*
 * An entry point type that adds nothing to BaseContainerImpl except its own EClass, ENTRY_POINT,
 * against which the reflective methods resolve feature ids.
 */
package com.alrarix.tools.bbt.appdescriptor.impl;

import org.eclipse.emf.ecore.EClass;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;
import com.alrarix.tools.bbt.appdescriptor.EntryPoint;

/**
 * A further entry point of the application.
 */
public class EntryPointImpl extends BaseContainerImpl implements EntryPoint {

	protected EntryPointImpl() {
	}

	@Override
	protected EClass eStaticClass() {
		return AppDescriptorPackage.Literals.ENTRY_POINT;
	}
}
