/*
 * Builds a resolution whose doRun treats the marked element as an Asset, asks the SDK's assets
 * helper for an operation that adds that asset's required dependencies within its container, and
 * runs it through Fix.execute. The fix stops without any message at the first null: an element
 * that is not an Asset, no assets helper, or no operation.
 */
package com.alrarix.tools.bbt.xml.internal.ui.quickfix;

import com.alrarix.tools.bbt.appdescriptor.Asset;
import com.alrarix.tools.bbt.xml.core.commands.IOperationWithResult;
import com.alrarix.tools.bbt.xml.ui.sdk.IAssetsHelper;
import com.alrarix.tools.bbt.xml.ui.sdk.IBlackBerryTabletXMLHelper;
import com.alrarix.tools.utils.Reflector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.ui.IMarkerResolution;

/**
 * Factory for a quick-fix that adds missing dependencies of an asset 
 * that has validation issues with it.
 *
 */
public class MissingAssetDependencyFix implements IQuickFixFactory {

	public IMarkerResolution create(IFile bbtXML, IMarker marker) {
		return new Fix(Messages.MissingAssetDependencyFix_label,
				Messages.MissingAssetDependencyFix_desc, bbtXML) {
			@Override
			protected void doRun(IMarker marker,
					IBlackBerryTabletXMLHelper helper, EObject element) {
				Asset asset = Reflector.tryCast(element, Asset.class);
				if (asset != null) {
					IAssetsHelper assetsHelper = helper.getAssetsHelper(getProjectSupplier());
					if (assetsHelper != null) {
						IOperationWithResult<Iterable<? extends Asset>> op = assetsHelper.addRequiredDependencies(asset, asset.getContainer());
						if (op != null) {
							// The returned list of added assets is not used; only the change to
							// the model matters.
							execute(op);
						}
					}
				}
			}
		};
	}

}
