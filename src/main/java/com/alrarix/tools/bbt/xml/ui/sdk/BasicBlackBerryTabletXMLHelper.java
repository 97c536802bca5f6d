/*
 * Supplies the basic helper set for the tablet XML editor: each call builds a new assets helper
 * bound to the project supplier and that project's path resolver, a configurations helper that
 * ignores the project, and the editor actions for a page.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import com.alrarix.tools.utils.ui.core.DisplayUtil;
import com.google.common.base.Supplier;

import java.util.Collections;

import org.eclipse.core.resources.IProject;

public class BasicBlackBerryTabletXMLHelper extends AbstractBlackBerryTabletXMLHelper {

	@Override
	public IAssetsHelper getAssetsHelper(Supplier<IProject> project) {
		return new BasicAssetsHelper(project, getPathResolver(project));
	}

	@Override
	public IConfigurationsHelper getConfigurationsHelper(Supplier<IProject> project) {
		return new BasicConfigurationsHelper();
	}

	/** The General page links to the SDK configuration. */
	@Override
	public Iterable<? extends IBlackBerryTabletXMLEditorAction> createEditorActions(Supplier<IProject> project,
			PageKind page) {
		// Every page other than General gets an empty list, so it shows no actions.
		return (page == PageKind.GENERAL)
				? Collections.singletonList(new ConfigureSDKAction(DisplayUtil.getActiveShellProvider(), project))
				: Collections.<IBlackBerryTabletXMLEditorAction> emptyList();
	}
}
