package com.alrarix.tools.bbt.xml.internal.ui.quickfix;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.util.BARBase64;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLHelper;
import com.alrarix.tools.utils.Reflector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.ui.IMarkerResolution;

/**
 * Factory for a quick-fix that generates a new package ID for an app descriptor
 * that has validation issues with it.
 *
 */
public class GeneratePackageIDFix implements IQuickFixFactory {

	/**
	 * Replaces the package ID with a fresh value from BARBase64.generateRandomEcoID(), so each run
	 * sets a new ID. Leaves the file unchanged if the element is not an AppDescriptor.
	 */
	public IMarkerResolution create(IFile bbtXML, IMarker marker) {
		return new Fix(Messages.GeneratePackageIDFix_label, Messages.GeneratePackageIDFix_desc, bbtXML){
			@Override
			protected void doRun(IMarker marker,
					IBlackBerryTabletXMLHelper helper, EObject element) {
				AppDescriptor app = Reflector.tryCast(element, AppDescriptor.class);
				if (app != null) {
					app.setPackageID(BARBase64.generateRandomEcoID());
				}
			}
		};
	}

}
