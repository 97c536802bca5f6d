package com.alrarix.tools.bbt.xml.internal.ui.quickfix;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;

/**
 * Interface for factories of {@link IMarkerResolution} {@link IQuickFixFactory#create(IFile, IMarker)
 * quick-fix} implementations.
 */
public interface IQuickFixFactory {
	
	/**
	 * The generator drops a null return, so no resolution is offered for that factory.
	 */
	IMarkerResolution create(IFile bbtXML, IMarker marker);
	
}
