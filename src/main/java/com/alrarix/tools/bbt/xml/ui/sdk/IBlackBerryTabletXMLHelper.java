/*
 * Defines what an XML editor helper must supply for a project: path resolution, assets and
 * configurations helpers, editor actions for each page kind and the general-advanced form section.
 * NullEditorHelper is a do-nothing implementation that keeps the inherited defaults and returns
 * null for both helpers.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import com.google.common.base.Supplier;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;
import com.alrarix.tools.bbt.xml.core.model.IPathResolver;
import com.alrarix.tools.bbt.xml.internal.ui.editor.bbtxml.forms.BBTSectionPart;
import com.alrarix.tools.bbt.xml.internal.ui.util.FormFactory;

import org.eclipse.core.resources.IProject;

public interface IBlackBerryTabletXMLHelper {

    /**
     * Names the editor page for which actions are requested.
     */
    public enum PageKind {
        GENERAL, ENTRY_POINT, ASSETS
    }

    public IPathResolver getPathResolver( Supplier<IProject> project );

    public IAssetsHelper getAssetsHelper( Supplier<IProject> project );

    public IConfigurationsHelper getConfigurationsHelper( Supplier<IProject> project );

    /**
     * Called per page kind, so a helper can return different actions for the general, entry-point
     * and assets pages.
     */
    public Iterable<? extends IBlackBerryTabletXMLEditorAction> createEditorActions( Supplier<IProject> project,
            PageKind page );

    public BBTSectionPart createGeneralAdvancedPart( FormFactory factory, Supplier<IBlackBerryTabletSDKDescriptor> sdk );

    /**
     * Placeholder helper; callers of its two helper getters must cope with null results.
     */
    public static class NullEditorHelper extends AbstractBlackBerryTabletXMLHelper {

        @Override
        public IAssetsHelper getAssetsHelper( Supplier<IProject> project ) {
            // No assets support, so null rather than an empty helper.
            return null;
        }

        @Override
        public IConfigurationsHelper getConfigurationsHelper( Supplier<IProject> project ) {
            return null;
        }
    }
}
