/*
 * Labels the configuration table's rows. The descriptor row shows the all-configurations message
 * and each configuration shows its name. Every container, including the descriptor, gets the
 * plugin's "configuration" image, and any other element falls back to LabelProvider's defaults.
 */
package com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms;

import com.alrarix.tools.bbt.appdescriptor.AppDescriptor;
import com.alrarix.tools.bbt.appdescriptor.Configuration;
import com.alrarix.tools.bbt.appdescriptor.Container;
import com.alrarix.tools.bbt.xml.internal.ui.BBTXMLUIPlugin;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ConfigLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		String result;

		if (element instanceof AppDescriptor) {
			result = Messages.BuildConfigurationsPart_allConfigs;
		} else if (element instanceof Configuration) {
			result = ((Configuration) element).getName();
		} else {
			result = super.getText(element);
		}

		return result;
	}

	@Override
	public Image getImage(Object element) {
		Image result;

		if (element instanceof Container) {
			result = BBTXMLUIPlugin.getDefault().getImageRegistry()
					.get("configuration"); //$NON-NLS-1$
		} else {
			result = super.getImage(element);
		}

		return result;
	}
}
