/*
 * Describes an action that the editor shows as a link and, if isShowInToolbar is true, also as a
 * toolbar button. kind lets the editor tell run, debug and release-export actions apart from the
 * rest.
 */
package com.alrarix.tools.bbt.xml.ui.sdk;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * An action that an SDK's XML helper contributes to the editor's pages (links, toolbar).
 *
 * @see IBlackBerryTabletXMLHelper#createEditorActions
 */
public interface IBlackBerryTabletXMLEditorAction {

    /** What an action does, as far as the editor cares. */
    enum ActionKind {
        /**
         * OTHER covers every action that is none of the three named kinds.
         */
        RUN, DEBUG, EXPORT_RELEASE_BUILD, OTHER
    }

    /** The kind of the action; never {@code null}. */
    ActionKind kind();

    /** The text of the link or button. */
    String getLabel();

    /** The tooltip, or {@code null}. */
    String getTooltip();

    /** The icon, or {@code null}. */
    ImageDescriptor getIcon();

    /** Whether the action is also shown on the form's toolbar. */
    boolean isShowInToolbar();

    /** Runs the action, on the UI thread. */
    void run();
}
