package com.alrarix.tools.bbt.xml.ui.sdk;

import com.google.common.base.Supplier;

import org.eclipse.core.resources.IProject;

/**
 * Each call builds a new helper. The assets helper gets the path resolver for the same project
 * supplier.
 */
public class BasicBlackBerryTabletXMLHelper extends AbstractBlackBerryTabletXMLHelper {

	@Override
	public IAssetsHelper getAssetsHelper(Supplier<IProject> project) {
		return new BasicAssetsHelper(project, getPathResolver(project));
	}

	@Override
	public IConfigurationsHelper getConfigurationsHelper(Supplier<IProject> project) {
		return new BasicConfigurationsHelper();
	}
}
