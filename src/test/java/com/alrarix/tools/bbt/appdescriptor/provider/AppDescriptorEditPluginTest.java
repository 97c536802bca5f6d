/*
 * Walks every class of the descriptor package and asks the edit plugin for the label of the class
 * and of each feature it declares. A blank result fails the test, and one concrete label pins the
 * expected wording.
 */
package com.alrarix.tools.bbt.appdescriptor.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.junit.jupiter.api.Test;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptorPackage;

class AppDescriptorEditPluginTest {

	/** Validation messages name any class or feature; a missing string would throw. */
	@Test
	void everyClassAndFeatureHasALabel() {
		for (EClassifier classifier : AppDescriptorPackage.eINSTANCE.getEClassifiers()) {
			if (classifier instanceof EClass) {
				// Keys follow the pattern _UI_<Class>_type; features use
				// _UI_<Class>_<feature>_feature.
				assertFalse(AppDescriptorEditPlugin.INSTANCE.getString("_UI_" + classifier.getName() + "_type").isBlank()); //$NON-NLS-1$ //$NON-NLS-2$
				// getEStructuralFeatures lists only the features a class declares, so inherited
				// ones are checked once, under their declaring class.
				for (EStructuralFeature feature : ((EClass) classifier).getEStructuralFeatures()) {
					assertFalse(AppDescriptorEditPlugin.INSTANCE.getString(String.format("_UI_%s_%s_feature", //$NON-NLS-1$
							classifier.getName(), feature.getName())).isBlank());
				}
			}
		}
		assertEquals("Build ID", AppDescriptorEditPlugin.INSTANCE.getString("_UI_AppDescriptor_buildID_feature")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
