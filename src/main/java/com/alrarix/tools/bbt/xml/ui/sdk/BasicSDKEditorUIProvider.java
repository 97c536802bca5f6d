/*
 * Supplies the editor's default helper. Each call returns a new BasicBlackBerryTabletXMLHelper,
 * and the shell provider goes unused.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import org.eclipse.jface.window.IShellProvider;

/**
 * The plug-in's SDK UI provider: its editor helper is the {@link BasicBlackBerryTabletXMLHelper}.
 */
public class BasicSDKEditorUIProvider extends AbstractSDKEditorUIProvider {

	@Override
	public IBlackBerryTabletXMLHelper getBlackBerryTabletXMLHelper(IShellProvider shellProvider) {
		return new BasicBlackBerryTabletXMLHelper();
	}
}
