/*
 * Supplies the edit layer's translated strings through one shared instance. It has no delegate
 * locators, so a key missing from its own properties is not looked up anywhere else.
 */
package com.alrarix.tools.bbt.appdescriptor.provider;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;

/**
 * The resource locator of the application descriptor model: its strings ({@code _UI_<Class>_type},
 * {@code _UI_<Class>_<feature>_feature}) come from the {@code plugin.properties} beside this class.
 */
public final class AppDescriptorEditPlugin extends EMFPlugin {

	public static final AppDescriptorEditPlugin INSTANCE = new AppDescriptorEditPlugin();

	private AppDescriptorEditPlugin() {
		super(new ResourceLocator[0]);
	}

	/**
	 * None, in OSGi too (the bundle's activator is another class), so that {@link EMFPlugin} reads
	 * the properties beside this class rather than the bundle's localization.
	 */
	@Override
	public ResourceLocator getPluginResourceLocator() {
		return null;
	}
}
