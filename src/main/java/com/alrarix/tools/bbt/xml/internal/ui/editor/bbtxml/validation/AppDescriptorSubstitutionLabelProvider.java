/*
 * Supplies the text that EMF validation messages use for AppDescriptor objects, features and
 * values. Object labels come from the item label provider that the adapter factory returns. When
 * there is none, the label falls back to a localized type name. Feature labels are looked up in
 * the AppDescriptor edit plugin's resources by a generated key. Value labels use the data type's
 * own string conversion.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.validation;

import com.alrarix.tools.bbt.appdescriptor.provider.AppDescriptorEditPlugin;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.IItemLabelProvider;

/**
 * A substitution label provider for AppDescriptor validation.
 */
public class AppDescriptorSubstitutionLabelProvider implements EValidator.SubstitutionLabelProvider {

	private final AdapterFactory adapterFactory;

	public AppDescriptorSubstitutionLabelProvider(AdapterFactory adapterFactory) {
		this.adapterFactory = adapterFactory;
	}

	public String getFeatureLabel(EStructuralFeature eStructuralFeature) {
		return AppDescriptorEditPlugin.INSTANCE.getString(getFeatureTextKey(eStructuralFeature));
	}

	public String getObjectLabel(EObject eObject) {
		final IItemLabelProvider labelProvider = (IItemLabelProvider) adapterFactory.adapt(eObject,
				IItemLabelProvider.class);
		final String result;

		if (labelProvider != null) {
			result = labelProvider.getText(eObject);

		} else {
			// Used when the factory has no IItemLabelProvider adapter for the object; for a class
			// named Foo the key is "_UI_Foo_type".
			result = AppDescriptorEditPlugin.INSTANCE.getString(getClassifierTextKey(eObject.eClass()));
		}

		return result;
	}

	public String getValueLabel(EDataType eDataType, Object value) {
		return EcoreUtil.convertToString(eDataType, value);
	}

	private String getFeatureTextKey(EStructuralFeature feature) {
		// The key uses the class that declares the feature, so an inherited feature shares its
		// declaring class's key; for example, name on Image gives "_UI_Image_name_feature".
		return String.format("_UI_%s_%s_feature", feature.getEContainingClass().getName(), feature.getName());
	}

	private String getClassifierTextKey(EClassifier type) {
		return String.format("_UI_%s_type", type.getName());
	}
}
