/*
 * EMF resource factory that gives every URI a fresh AppDescriptorResourceImpl, so descriptor files
 * load and save through its text-keeping reader and writer.
 */
package com.alrarix.tools.bbt.appdescriptor.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;

/**
 * Makes the resources of {@code bar-descriptor.xml} files.
 */
public class AppDescriptorResourceFactoryImpl extends ResourceFactoryImpl {

	@Override
	public Resource createResource(URI uri) {
		return new AppDescriptorResourceImpl(uri);
	}
}
