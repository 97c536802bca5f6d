package com.alrarix.tools.bbt.appdescriptor;

import org.eclipse.emf.ecore.xmi.XMLResource;

import com.alrarix.tools.bbt.appdescriptor.util.IncrementalTextUpdater;

/**
 * A {@code bar-descriptor.xml} file holding an {@link AppDescriptor}.
 */
public interface AppDescriptorResource extends XMLResource {

	/** @return the updater that writes model changes into the loaded text, or {@code null} before a load */
	IncrementalTextUpdater getIncrementalTextUpdater();
}
